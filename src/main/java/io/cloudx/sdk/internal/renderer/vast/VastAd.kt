/*
 * Holds parsed VAST data as immutable values: an ad's tracking URL lists, linear creative,
 * companions and verifications. A document is either a playable inline ad or a wrapper that
 * carries the URI of the next document to fetch.
 */
package io.cloudx.sdk.internal.renderer.vast

/**
 * One VAST `<Ad>`: its `<InLine>` (or, for a wrapper, its `<Wrapper>`) tracking, the linear
 * creative, companion ads and Open Measurement verifications.
 */
internal data class VastAd(
    val impressionUrls: List<String>,
    val errorUrls: List<String>,
    val viewableImpressionUrls: List<String>,
    val linear: VastLinear,
    val companions: List<VastCompanion>,
    val verifications: List<VastVerification>,
)

/** One `<CompanionAds><Companion>`; at most one of the three resources is normally given. */
internal data class VastCompanion(
    val widthPx: Int,
    val heightPx: Int,
    val staticResourceUrl: String?,
    val staticResourceMimeType: String?,
    val htmlResource: String?,
    val iframeResourceUrl: String?,
    val altText: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
)

/** A parsed VAST document: a playable inline ad or a wrapper pointing at the next document. */
internal sealed class VastDocument {
    /**
     * A playable ad; no further document has to be fetched.
     */
    data class Inline(val ad: VastAd) : VastDocument()

    /**
     * adTagUri names the next VAST document to fetch, while the wrapper's own tracking stays in
     * wrapperAd.
     */
    data class Wrapper(val wrapperAd: VastAd, val adTagUri: String) : VastDocument()
}
