package io.cloudx.sdk.internal.ads.banner

internal suspend fun BannerManager.observeBannerImpressions(
    banner: BannerAdapterWrapper,
) {
    // Suspends for as long as the event flow keeps emitting.
    ImpressionFilterFlow(banner.event).collect(BannerImpressionCollector(this, banner))
}
