package io.cloudx.sdk.internal.renderer.vast

/**
 * A VAST ad resolved to the [VastAd] that carries playable media, plus the number of wrapper levels walked
 * to reach it.
 */
internal data class VastResolvedAd(
    val ad: VastAd,
    val wrapperDepth: Int,
)
