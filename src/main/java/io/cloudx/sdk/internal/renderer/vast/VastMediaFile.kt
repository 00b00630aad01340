package io.cloudx.sdk.internal.renderer.vast

/**
 * One `<MediaFile>` variant.
 */
data class VastMediaFile(
    val url: String,
    val mimeType: String,
    val widthPx: Int,
    val heightPx: Int,
    val bitrateKbps: Int?,
)
