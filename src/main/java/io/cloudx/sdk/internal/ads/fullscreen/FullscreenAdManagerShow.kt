package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * [FullscreenAdManager] helper that runs a single show.
 */
internal suspend fun CoroutineScope.showAdInScope(
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<FullscreenAdWrapper<*>>,
    placement: String?,
    activity: Activity,
    customData: String?
) {
    val wrapper = loadedAd.wrapper
    val showAd = loadedAd.ad.withPlacement(placement)

    // A registered ad-quality gate is asked first; only its Blocked verdict stops the show.
    if (!AdQualityGateHolder.allowsShow(loadedAd, placement)) {
        manager.destroyLastLoadedAd()
        val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("Ad blocked by the ad-quality gate.")
        manager.recordMethodShow(loadedAd.telemetry, error)
        manager.listener?.onAdDisplayFailed(showAd, error)
        manager.drainQueuedLoadIfPending()
        return
    }

    // done — raised when the show flow is finished (either terminal event or failure)
    // displayed — confirms that the source reported the ad as shown
    val done = CompletableDeferred<Unit>()
    val displayed = CompletableDeferred<Unit>()
    // Guards the three terminal paths (Hide/Error events, a throw from show(), the watchdog) so
    // that only the first one destroys the ad, records telemetry and notifies the listener.
    var terminalHandled = false

    // Collector for the current show
    // UNDISPATCHED ensures subscription is established synchronously before
    // adapter.show() gives the Show event — prevents a race where the event
    // fires before the collector is set up.
    val eventJob = launch(start = CoroutineStart.UNDISPATCHED) {
        wrapper.event.collect { event ->
            val fullscreenEvent = manager.tryHandleCurrentEvent(event) ?: return@collect
            when (fullscreenEvent) {
                is FullscreenAdEvent.Show -> {
                    displayed.complete(Unit)
                    manager.recordMethodShow(loadedAd.telemetry)
                    AdQualityGateHolder.notifyDisplayed(wrapper)
                    manager.listener?.onAdDisplayed(fullscreenEvent.ad)
                }

                is FullscreenAdEvent.Click -> {
                    AdQualityGateHolder.notifyClicked(wrapper)
                    manager.listener?.onAdClicked(fullscreenEvent.ad)
                }

                is FullscreenAdEvent.Hide -> {
                    // A Hide after an Error, a thrown show() or a timeout is ignored, so
                    // onAdHidden never follows a reported display failure.
                    if (!terminalHandled) {
                        terminalHandled = true
                        AdQualityGateHolder.notifyClosed(wrapper)
                        manager.destroyLastLoadedAd()
                        manager.listener?.onAdHidden(fullscreenEvent.ad)
                        done.complete(Unit)
                    }
                }

                is FullscreenAdEvent.RevenuePaid -> {
                    // Revenue attribution is resolved by the loaded ad's origin:
                    // CloudX auction wins vs. externally mediated ads.
                    when (loadedAd.origin) {
                        AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(
                            cloudXAd = fullscreenEvent.ad,
                            perAdListener = manager.revenueListener
                        )
                        AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(
                            cloudXAd = fullscreenEvent.ad,
                            listener = manager.revenueListener
                        )
                    }
                }

                is FullscreenAdEvent.Impression -> {
                    manager.coordinator.onImpression(
                        networkName = fullscreenEvent.ad.networkName,
                        config = manager.preloadConfig
                    )
                }

                is FullscreenAdEvent.Error -> {
                    if (!terminalHandled) {
                        terminalHandled = true
                        manager.destroyLastLoadedAd()
                        manager.recordMethodShow(loadedAd.telemetry, fullscreenEvent.error)
                        manager.listener?.onAdDisplayFailed(
                            fullscreenEvent.ad,
                            fullscreenEvent.error
                        )
                        done.complete(Unit)
                    }
                }
            }
        }
    }

    try {
        wrapper.show(activity, placement, customData)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Safety net for sources that throw synchronously during show(): normalize the
        // exception to CloudXError and report the failure directly so the coroutine
        // does not hang on `.await()`.
        manager.logger.e("Unexpected exception from ad source show()", e)
        if (!terminalHandled) {
            terminalHandled = true
            manager.destroyLastLoadedAd()
            val normalizedError = e.toCloudXError()
            manager.recordMethodShow(loadedAd.telemetry, normalizedError)
            // There is no event here to carry the ad, so the placement-tagged copy built above is
            // reported instead.
            manager.listener?.onAdDisplayFailed(showAd, normalizedError)
            done.complete(Unit)
        }
    }

    // Watchdog: if no Show signal arrives within the timeout after show() is
    // called and the show has not ended otherwise, time out.
    val showTimeoutJob = launch {
        // The watchdog only waits for a Show event; an ad that displays and then never hides is
        // not covered by this timeout.
        val shown = withTimeoutOrNull(manager.showConfirmationTimeoutMs) { displayed.await() }
        // If a terminal path already ran, the watchdog stays silent even though displayed was
        // never completed.
        if (shown == null && !terminalHandled) {
            terminalHandled = true
            manager.destroyLastLoadedAd()
            val error = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                "Ad did not confirm display within ${manager.showConfirmationTimeoutMs} ms."
            )
            manager.recordMethodShow(loadedAd.telemetry, error)
            manager.listener?.onAdDisplayFailed(showAd, error)
            done.complete(Unit)
        }
    }

    // The show suspends here until exactly one terminal path completes done.
    done.await()
    // Cancelling the watchdog first keeps a late timeout from firing after the show has finished.
    showTimeoutJob.cancel()
    // The collector is stopped here, so events arriving after the terminal one are dropped.
    eventJob.cancel()

    // A load that was deferred while this show ran is resumed only after the show has fully ended.
    manager.drainQueuedLoadIfPending()
}
