package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Does not check the event type, so every value it receives is reported as an expansion.
 */
internal class BannerExpandedCollector(
    private val manager: BannerManager,
    private val banner: BannerAdapterWrapper,
) : FlowCollector<BannerAdapterWrapperEvent> {
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        manager.logger.i("Banner expanded")
        manager.listener?.onAdExpanded(banner.toDto())
    }
}
