package io.cloudx.sdk.internal.renderer.mraid

/**
 * Composite key for a rendering setup. Two keys are equal only when every field matches.
 */
internal data class RenderKey(
    val placementType: MraidPlacementType,
    val supportsInlineVideo: Boolean,
    val widthDp: Int,
    val heightDp: Int,
    val advertisingId: String,
    val lat: Boolean,
    val rendererDebug: Boolean,
    val appId: String,
)
