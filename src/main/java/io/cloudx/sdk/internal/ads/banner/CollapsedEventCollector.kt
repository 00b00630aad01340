/*
 * Forwards Collapsed events from a wrapper's event stream to the wrapped downstream collector and
 * drops every other event.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class CollapsedEventCollector(
    private val downstream: FlowCollector<AdViewWrapperEvent>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        if (value is AdViewWrapperEvent.Collapsed) {
            downstream.emit(value)
        }
    }
}
