package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Observes all events of the current banner until cancelled: clicks, impressions (revenue),
 * expand/collapse, mediator revenue, the first visibility in the container and the first
 * post-load error.
 */
internal suspend fun observeBannerEventsFlow(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
) = coroutineScope {
    launch { manager.observeBannerClicks(banner) }
    launch { manager.observeBannerImpressions(banner) }
    launch { observeExpandedBannerEvents(banner, manager) }
    launch { observeCollapsedBannerEvents(banner, manager) }
    launch {
        banner.wrapper.event.filterIsInstance<AdViewWrapperEvent.RevenuePaid>().collect {
            if (banner.origin == AdOrigin.EXTERNAL_MEDIATOR) {
                AdRevenueDispatcher.dispatchToAdListener(it.ad.toDto(), manager.revenueListener)
            }
        }
    }
    launch {
        // Display of a creative that does not start on attach begins once the view is visible.
        manager.isAdShowingFlow.first { it }
        banner.wrapper.onVisibleInAdViewContainer()
    }
    launch { restartOnLastBannerError(banner, manager) }
}

/**
 * Suspends for as long as the banner's event flow keeps emitting, reporting each expand to the
 * listener.
 */
internal suspend fun observeExpandedBannerEvents(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
) {
    ExpandedEventFlow(banner.wrapper.event).collect {
        manager.logger.i("Banner expanded")
        manager.listener?.onAdExpanded(it.ad.toDto())
    }
}

internal suspend fun observeCollapsedBannerEvents(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
) {
    CollapsedEventFlow(banner.wrapper.event).collect(CollapsedAdCollector(manager, banner))
}

/**
 * Handles a single error only: first() stops collecting after the first non-null value.
 */
internal suspend fun restartOnLastBannerError(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
) {
    // Waits for the first non-null error after load, then restarts the refresh cycle.
    val error = banner.wrapper.lastErrorEvent.first { it != null }
    manager.logger.w("Post-load banner error detected: $error - restarting refresh cycle")
    // Dedup state is cleared before teardown so the restarted refresh loop can run a fresh
    // auction.
    manager.adLoader.clearAuctionDedup()
    manager.destroyCurrentBanner()
    manager.startRefreshLoop()
}
