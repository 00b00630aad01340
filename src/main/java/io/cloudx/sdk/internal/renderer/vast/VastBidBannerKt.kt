package io.cloudx.sdk.internal.renderer.vast

import kotlin.math.min

internal data class MuteControlLayout(
    val sizePx: Int,
    val marginPx: Int,
)

/**
 * Maps the container size to a pixel layout for the mute button: a 48dp control
 * with a 4dp margin, both shrunk to fit a small container.
 */
internal fun calculateMuteControlLayout(
    containerWidthPx: Int,
    containerHeightPx: Int,
    density: Float,
): MuteControlLayout {
    /**
     * Truncates toward zero, e.g. 48dp at density 2.75 gives 132px.
     */
    val desiredSizePx = (CONTROL_SIZE_DP * density).toInt()
    val maxSizePx = min(containerWidthPx, containerHeightPx)
    /**
     * Capped by the shorter container side and never negative; a 100x40 container gives 40px.
     */
    val sizePx = desiredSizePx.coerceAtMost(maxSizePx).coerceAtLeast(0)

    val desiredMarginPx = (CONTROL_MARGIN_DP * density).toInt()
    /**
     * Half the space left beside the button; with a 40px side and a 40px button it is zero.
     */
    val safeMarginPx = ((maxSizePx - sizePx) / 2).coerceAtLeast(0)
    val marginPx = desiredMarginPx.coerceAtMost(safeMarginPx)

    return MuteControlLayout(
        sizePx = sizePx,
        marginPx = marginPx,
    )
}

private const val CONTROL_SIZE_DP = 48
private const val CONTROL_MARGIN_DP = 4
