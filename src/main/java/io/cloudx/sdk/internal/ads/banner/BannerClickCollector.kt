package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Fires the click callback for every event it receives, so it must sit behind a click filter.
 */
internal class BannerClickCollector(
    private val manager: BannerManager,
    private val banner: BannerAdapterWrapper,
) : FlowCollector<BannerAdapterWrapperEvent> {
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        manager.logger.i("Banner clicked by user")
        manager.listener?.onAdClicked(banner.toDto())
    }
}
