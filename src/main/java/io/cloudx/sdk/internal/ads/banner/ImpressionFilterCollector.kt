/*
 * Passes only Impression events on to the wrapped collector and silently drops every other event
 * type.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class ImpressionFilterCollector(
    private val downstream: FlowCollector<AdViewWrapperEvent>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        if (value is AdViewWrapperEvent.Impression) downstream.emit(value)
    }
}
