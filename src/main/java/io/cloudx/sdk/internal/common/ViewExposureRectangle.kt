/*
 * Value type for the visible part of a view; none is the empty rectangle at the origin.
 */
package io.cloudx.sdk.internal.common

/**
 * Visible part of a view in its local pixel coordinates (origin top-left).
 */
data class ViewExposureRectangle(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    companion object {
        val none = ViewExposureRectangle(0, 0, 0, 0)
    }
}
