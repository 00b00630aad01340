/*
 * Reports each event it receives as a banner expansion: it logs it, then passes the event's ad
 * through toDto to the manager's listener, if one is set.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

internal class BannerExpandedCollector(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        manager.logger.i("Banner expanded")
        manager.listener?.onAdExpanded(value.ad.toDto())
    }
}
