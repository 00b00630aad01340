package io.cloudx.sdk.internal.renderer.omid

/**
 * Bid id and content URL of an OMID creative.
 */
internal data class OmidCreativeInfo(
    val bidId: String?,
    val contentUrl: String?
)
