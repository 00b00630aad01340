package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes only Collapsed events to the downstream collector and drops every other event without
 * emitting.
 */
class CollapsedEventCollector(
    private val downstream: FlowCollector<BannerAdapterWrapperEvent>,
) : FlowCollector<BannerAdapterWrapperEvent> {
    override suspend fun emit(value: BannerAdapterWrapperEvent) {
        if (value == BannerAdapterWrapperEvent.Collapsed) {
            downstream.emit(value)
        }
    }
}
