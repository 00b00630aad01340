package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters a banner wrapper's event stream down to only
 * [AdViewWrapperEvent.Collapsed] occurrences.
 */
internal class CollapsedEventFlow(
    private val source: Flow<AdViewWrapperEvent>,
) : Flow<AdViewWrapperEvent> {
    /**
     * Each collect starts a fresh collection of the source, wrapping the caller's collector in a
     * new filter.
     */
    override suspend fun collect(collector: FlowCollector<AdViewWrapperEvent>) {
        source.collect(CollapsedEventCollector(collector))
    }
}
