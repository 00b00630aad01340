package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/**
 * Backslashes are escaped first so the backslashes added for quotes and newlines are not doubled;
 * for example, it's becomes 'it\'s'.
 */
private fun String.toJavaScriptArgument() =
    "'${
        replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }'"

/**
 * Rectangle values are converted from pixels to density-independent units before going into the
 * JSON object.
 */
private fun ViewExposure.toJavaScriptArgument(density: Float): String {
    val vr = visibleRectangle
    return buildString {
        append("{")
        // exposedPercentage
        append("\"exposedPercentage\":${exposedPercentage},")
        // visibleRectangle
        append("\"visibleRectangle\":{")
        append("\"x\":${vr.x.toDensityIndependentPixels(density)},")
        append("\"y\":${vr.y.toDensityIndependentPixels(density)},")
        append("\"width\":${vr.width.toDensityIndependentPixels(density)},")
        append("\"height\":${vr.height.toDensityIndependentPixels(density)}")
        append("},")
        // occlusionRectangles (always sent as null)
        append("\"occlusionRectangles\":null")
        append("}")
    }
}

private fun Int.toDensityIndependentPixels(density: Float): Int {
    // The fraction is truncated, so 301 px at density 2.0 gives 150, not 151.
    return (this / density).toInt()
}
