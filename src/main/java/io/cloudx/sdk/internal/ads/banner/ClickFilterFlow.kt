/*
 * Wraps a source flow so collectors see only its Click events; each collect call starts a new
 * collection of the source.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ClickFilterFlow(
    private val source: Flow<AdViewWrapperEvent>,
) : Flow<AdViewWrapperEvent> {
    override suspend fun collect(collector: FlowCollector<AdViewWrapperEvent>) {
        source.collect(ClickFilterCollector(collector))
    }
}
