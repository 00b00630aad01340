/*
 * Pairs a view's exposed percentage with its visible rectangle; none is a shared zero-percentage
 * instance.
 */
package io.cloudx.sdk.internal.common

data class ViewExposure(
    val exposedPercentage: Float,
    val visibleRectangle: ViewExposureRectangle,
) {
    companion object {
        private val noExposure = ViewExposure(0f, ViewExposureRectangle.none)
        val none get() = noExposure
    }
}
