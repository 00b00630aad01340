package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters a banner wrapper's event stream down to only
 * [BannerAdapterWrapperEvent.Expanded] occurrences.
 */
class ExpandedEventFlow(
    private val source: Flow<BannerAdapterWrapperEvent>,
) : Flow<BannerAdapterWrapperEvent> {
    /**
     * Each collect starts a fresh collection of the source, wrapping the caller's collector in a
     * new filter.
     */
    override suspend fun collect(collector: FlowCollector<BannerAdapterWrapperEvent>) {
        source.collect(ExpandedEventCollector(collector))
    }
}
