/*
 * Reports each event it receives as a user click: it logs the click, then passes the event's ad
 * through toDto to the manager's listener, if one is set.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.FlowCollector

internal class BannerClickCollector(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) : FlowCollector<AdViewWrapperEvent> {
    override suspend fun emit(value: AdViewWrapperEvent) {
        manager.logger.i("Banner clicked by user")
        manager.listener?.onAdClicked(value.ad.toDto())
    }
}
