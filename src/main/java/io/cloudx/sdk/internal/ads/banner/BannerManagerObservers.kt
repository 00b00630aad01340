package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.toDto
import kotlinx.coroutines.flow.first

/**
 * Suspends for as long as the banner's event flow keeps emitting, reporting each expand to the
 * listener.
 */
internal suspend fun observeExpandedBannerEvents(
    banner: BannerAdapterWrapper,
    manager: BannerManager,
) {
    ExpandedEventFlow(banner.event).collect {
        manager.logger.i("Banner expanded")
        manager.listener?.onAdExpanded(banner.toDto())
    }
}

internal suspend fun observeCollapsedBannerEvents(
    banner: BannerAdapterWrapper,
    manager: BannerManager,
) {
    CollapsedEventFlow(banner.event).collect(CollapsedAdCollector(manager, banner))
}

/**
 * Handles a single error only: first() stops collecting after the first non-null value.
 */
internal suspend fun restartOnLastBannerError(
    banner: BannerAdapterWrapper,
    manager: BannerManager,
) {
    // Waits for the first non-null error after load, then restarts the refresh cycle.
    val error = banner.lastErrorEvent.first { it != null }
    manager.logger.w("Post-load banner error detected: $error - restarting refresh cycle")
    // Dedup state is cleared before teardown so the restarted refresh loop can run a fresh
    // auction.
    manager.adLoader.clearAuctionDedup()
    manager.destroyCurrentBanner()
    manager.startRefreshLoop()
}
