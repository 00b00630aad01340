package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports revenue once for every event it receives; it relies on an upstream filter to pass only
 * impressions.
 */
internal class BannerImpressionCollector(
    private val manager: BannerManager,
    private val banner: BannerAdapterWrapper,
) : FlowCollector<BannerAdapterWrapperEvent> {
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        manager.logger.i("Banner impression")
        manager.revenueListener?.onAdRevenuePaid(banner.toDto())
    }
}
