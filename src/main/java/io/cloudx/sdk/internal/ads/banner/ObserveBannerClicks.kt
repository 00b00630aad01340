package io.cloudx.sdk.internal.ads.banner

internal suspend fun BannerManager.observeBannerClicks(
    banner: BannerAdapterWrapper,
) {
    // Suspends while banner events keep arriving.
    ClickFilterFlow(banner.event).collect(BannerClickCollector(this, banner))
}
