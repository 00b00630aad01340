/*
 * Finishes an optimistic banner load: it waits for the pending creative load; on success it
 * attaches the banner, destroys the current one and observes the loaded ad's events.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.util.CXResult

internal suspend fun AdViewManager.loadBannerOptimisticBackground(
    outcome: OptimisticOutcome.Optimistic<AdViewWrapper>,
    banner: AdViewWrapper
) {
    // This stays false on failure, exception or cancellation, so the finally block can destroy the
    // unused banner.
    var backgroundSucceeded = false
    try {
        when (val result = outcome.pendingLoad.await()) {
            is CXResult.Success -> {
                logger.i("Optimistic: background creative load resolved; wiring events for real impression")
                banner.attachToAdViewContainer()
                destroyCurrentBanner()
                observeBannerEvents(outcome.loadedAd)
                backgroundSucceeded = true
            }

            is CXResult.Failure -> {
                logger.w("Optimistic banner background load failed; dropping fill")
            }
        }
    } finally {
        // Cancelling in finally stops the pending load even when await is interrupted.
        outcome.pendingLoad.cancel()
        // Drop the banner unless it was wired up or is already the current one.
        if (!backgroundSucceeded && currentBanner !== banner) {
            banner.destroy()
        }
    }
}
