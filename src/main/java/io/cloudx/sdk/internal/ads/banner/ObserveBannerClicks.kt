/*
 * Collects the banner's event flow, handing only clicks to BannerClickCollector, and suspends
 * until that flow completes.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd

internal suspend fun AdViewManager.observeBannerClicks(
    banner: LoadedAd<AdViewWrapper>,
) {
    ClickFilterFlow(banner.wrapper.event).collect(BannerClickCollector(this, banner))
}
