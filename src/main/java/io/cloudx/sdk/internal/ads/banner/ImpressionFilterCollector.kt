package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only Impression events; every other event is dropped without reaching the downstream
 * collector.
 */
internal class ImpressionFilterCollector(
    private val downstream: FlowCollector<BannerAdapterWrapperEvent>,
) : FlowCollector<BannerAdapterWrapperEvent> {
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        if (value == BannerAdapterWrapperEvent.Impression) downstream.emit(value)
    }
}
