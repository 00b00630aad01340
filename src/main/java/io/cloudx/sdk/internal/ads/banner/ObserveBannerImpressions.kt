/*
 * Collects the banner's event flow, handing only impressions to BannerImpressionCollector, and
 * suspends until that flow completes.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd

internal suspend fun AdViewManager.observeBannerImpressions(
    banner: LoadedAd<AdViewWrapper>,
) {
    ImpressionFilterFlow(banner.wrapper.event).collect(BannerImpressionCollector(this, banner))
}
