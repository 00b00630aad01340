package io.cloudx.sdk.internal.screen

/**
 * Immutable snapshot of the screen size in pixels and dp, plus the display density.
 */
internal data class ScreenInfo(
    val widthPx: Int,
    val heightPx: Int,
    val widthDp: Int,
    val heightDp: Int,
    val densityDpi: Int,
    val density: Float,
)
