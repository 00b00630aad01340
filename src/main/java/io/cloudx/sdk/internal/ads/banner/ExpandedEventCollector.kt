/*
 * Forwards Expanded events from a wrapper's event stream to the wrapped downstream collector.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class ExpandedEventCollector(
    private val downstream: FlowCollector<AdViewWrapperEvent>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        // Other event types are dropped, so the downstream collector never receives them.
        if (value is AdViewWrapperEvent.Expanded) {
            downstream.emit(value)
        }
    }
}
