package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Observes native ad events to forward revenue and life-cycle callbacks.
 *
 * Sets [NativeManager.currentImpressionFired] on impression, forwards the impressed ad to
 * [AdRevenueDispatcher] with [NativeManager.revenueListener], and reports the first
 * non-null post-load error through [CloudXNativeAdListener.onNativeAdLoadFailed].
 *
 * @param wrapper The currently displayed wrapper.
 */
internal fun CoroutineScope.observeNativeEvents(
    wrapper: NativeWrapper,
    nativeManager: NativeManager,
    operationJob: Job?
) {
    // Both coroutines run in the caller's scope, so cancelling that scope stops event forwarding
    // and the error watcher together.
    launch {
        wrapper.event.collect { event ->
            when (event) {
                is NativeWrapperEvent.Impression -> {
                    nativeManager.logger.i("Native ad impression")
                    // Set before revenue dispatch so anything reading the flag during dispatch
                    // already sees the impression as fired.
                    nativeManager.currentImpressionFired = true
                    nativeManager.coordinator.onImpression(event.ad.networkName, nativeManager.preloadConfig)
                    // Externally mediated ads report their revenue in a separate RevenuePaid event.
                    if (nativeManager.currentAd?.origin != AdOrigin.EXTERNAL_MEDIATOR) {
                        AdRevenueDispatcher.dispatch(event.ad, nativeManager.revenueListener)
                    }
                }

                is NativeWrapperEvent.RevenuePaid -> {
                    AdRevenueDispatcher.dispatchToAdListener(event.ad, nativeManager.revenueListener)
                }

                is NativeWrapperEvent.NativeAdLoaded -> {
                    // No-op.
                }

                is NativeWrapperEvent.Click -> {
                    nativeManager.logger.i("Native ad clicked")
                    nativeManager.nativeAdListener?.onNativeAdClicked(event.ad)
                }

                is NativeWrapperEvent.Closed -> {
                    nativeManager.logger.i("Native ad closed via AdChoices opt-out")
                    nativeManager.nativeAdListener?.onNativeAdClosed(event.ad)
                }

                is NativeWrapperEvent.Expired -> {
                    nativeManager.logger.i("Native ad expired")
                    nativeManager.nativeAdListener?.onNativeAdExpired(event.ad)
                }

                is NativeWrapperEvent.Error -> {
                    // Errors on this stream are only logged; teardown and the listener callback
                    // come from the lastErrorEvent watcher below.
                    nativeManager.logger.w("Native ad error: ${event.error.formattedMessage}")
                }
            }
        }
    }

    // Waits for the first post-load error and tears the ad down, but only while this
    // wrapper is still the active ad.
    launch {
        // Suspends until a non-null error arrives; first completes after one match, so at most one
        // failure is ever reported per wrapper.
        val lastError = wrapper.lastErrorEvent.first { lastError ->
            lastError != null
        }
        // Redundant after the predicate but needed to smart-cast the nullable value.
        if (lastError != null) {

            // Identity check: a late error from a wrapper already replaced by a newer ad must not
            // destroy or report against that newer ad.
            if (nativeManager.currentAd?.wrapper === wrapper) {
                nativeManager.logger.e("Post-load adapter error: ${lastError.formattedMessage} — destroying native ad")
                // Clear the auction dedup cache.
                nativeManager.adLoader.clearAuctionDedup()
                // Detach and destroy the failed wrapper before notifying the listener.
                val failedWrapper = nativeManager.detachCurrent()
                // Detach returns null when nothing is current, so destroy is skipped then.
                failedWrapper?.destroy()
                // Release the operation slot only if no newer load replaced it.
                if (operationJob != null && nativeManager.loadJob === operationJob) {
                    // Identity comparison keeps a newer load's job from being cleared by this
                    // stale operation.
                    nativeManager.loadJob = null
                }
                // Notify the listener after cleanup.
                nativeManager.nativeAdListener?.onNativeAdLoadFailed(nativeManager.adUnitId, lastError)

            }
        }
    }
}
