/*
 * Treats each incoming event as a banner impression: it logs it and tells the coordinator which
 * network showed the ad, along with the preload config; for auction-won banners it also dispatches
 * revenue.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

internal class BannerImpressionCollector(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        manager.logger.i("Banner impression")
        // This runs for every origin, before any revenue dispatch.
        manager.coordinator.onImpression(value.ad.networkName, manager.preloadConfig)
        // Externally mediated banners report their revenue in a separate RevenuePaid event.
        if (banner.origin == AdOrigin.CLOUDX_AUCTION) {
            AdRevenueDispatcher.dispatch(value.ad.toDto(), manager.revenueListener)
        }
    }
}
