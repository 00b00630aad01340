package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-collects the source through a new click filter.
 */
internal class ClickFilterFlow(
    private val source: Flow<BannerAdapterWrapperEvent>,
) : Flow<BannerAdapterWrapperEvent> {
    override suspend fun collect(collector: FlowCollector<BannerAdapterWrapperEvent>) {
        source.collect(ClickFilterCollector(collector))
    }
}
