package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

internal class CollapsedAdCollector(
    private val manager: BannerManager,
    private val banner: BannerAdapterWrapper,
) : FlowCollector<BannerAdapterWrapperEvent> {
    /**
     * Every value that reaches this collector is treated as a collapse, so it relies on upstream
     * filtering.
     */
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        manager.logger.i("Banner collapsed")
        manager.listener?.onAdCollapsed(banner.toDto())
    }
}
