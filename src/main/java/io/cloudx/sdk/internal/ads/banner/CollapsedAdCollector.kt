/*
 * Logs each event it receives and forwards it, as a DTO, to the manager's listener;
 * CollapsedEventFlow filters the input.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

internal class CollapsedAdCollector(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        manager.logger.i("Banner collapsed")
        // With no listener set, the event is only logged.
        manager.listener?.onAdCollapsed(value.ad.toDto())
    }
}
