package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

/**
 * Only Click events pass; all other events are dropped.
 */
internal class ClickFilterCollector(
    private val downstream: FlowCollector<BannerAdapterWrapperEvent>,
) : FlowCollector<BannerAdapterWrapperEvent> {
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        if (value == BannerAdapterWrapperEvent.Click) downstream.emit(value)
    }
}
