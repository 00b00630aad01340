/*
 * Wraps a CloudXInterstitialAdapter so the SDK can load and show an interstitial through suspend
 * calls and a stream of events. The adapter is built in the constructor with a listener that turns
 * each adapter callback into an InterstitialWrapperEvent on a shared flow, and reports
 * impressions, clicks and errors to the lifecycle tracker. load subscribes to that flow before
 * asking the adapter to load, then waits for the first Load or Error event. show records placement
 * and custom data, which later callbacks attach to tracking and to the emitted ad.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter,
) : InterstitialWrapper {
    private var placement: String? = null
    private var customData: String? = null
    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")
    private val logger = CXLogger.forAdUnit("InterstitialAdapterWrapper", ad.adUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * tryEmit never suspends; it fails only when a subscriber already has 64 undelivered events,
     * and then emitEvent logs the loss. With no subscriber at all, an event is accepted and
     * dropped.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    /**
     * Volatile so that the copy stored by onAdLoaded is seen by later impression and click
     * callbacks, whichever thread they run on.
     */
    @Volatile private var loadExtraInfo: Bundle? = null

    override val event: SharedFlow<InterstitialWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * The listener reads placement, customData and loadExtraInfo when each callback fires, not
     * when it is created, so values set later by show are picked up.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter = createInterstitialAdapter(createAdapterListener())

    override val viewContext: Context?
        get() = null

    private val destroyed = AtomicBoolean(false)
    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val isTransferable: Boolean
        get() = transferable

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)    }

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    override suspend fun load(
        params: AdWrapperLoadParams
    ): CXResult<CloudXAd> {
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is
        // subscribed before the adapter starts loading. Without it, an adapter that calls
        // onAdLoaded synchronously would emit to no subscriber, and await would never return.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }

        with(interstitialAdapter) {
            dispatchAdapterOperation(loadThreadRequirement) {
                load(AdapterParamsFactory.createLoadParams())
            }
        }

        // first only passes Load or Error, so the else branch is not reached in normal flow.
        // Cancelling the scope in destroy cancels evtJob, and await then throws in the caller.
        return evtJob.await().let { event ->
            when (event) {
                is InterstitialWrapperEvent.Error -> event.error.toFailure()
                is InterstitialWrapperEvent.Load -> event.ad.toSuccess()
                else -> error("Unexpected interstitial load event: $event")
            }
        }
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        // Set before show so that impression and click callbacks raised during display carry this
        // placement and custom data.
        this.placement = placement
        this.customData = customData

        interstitialAdapter.run {
            dispatchAdapterOperation(showThreadRequirement) {
                show(AdapterParamsFactory.createShowParams(activity))
            }
        }
    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    override fun destroy() {
        // getAndSet makes destroy run only once; any later call returns here.
        if (destroyed.getAndSet(true)) {
            return
        }

        scope.cancel()
        interstitialAdapter.destroy()
    }

    /**
     * Combines the extras saved at load time with those sent by the current callback.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? = mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun currentAd(): CloudXAd = ad.withPlacement(placement)

    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun createAdapterListener(): CloudXInterstitialAdapterListener = object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            // Copied and kept so that later impression and click tracking can merge the load-time
            // extras.
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(InterstitialWrapperEvent.Load(currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Show(currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            adLifecycleTracker.trackImpression(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo)
            )
            // Each impression emits Impression first, then RevenuePaid, for the same ad snapshot.
            emitEvent(InterstitialWrapperEvent.Impression(currentAd()))
            emitEvent(InterstitialWrapperEvent.RevenuePaid(currentAd()))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo)
            )
            emitEvent(InterstitialWrapperEvent.Click(currentAd()))
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Hide(currentAd()))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            emitEvent(InterstitialWrapperEvent.Error(currentAd(), error))
            // Kept after emitting so that code which was not subscribed when the error fired can
            // still read the most recent error.
            _lastErrorEvent.value = error
        }
    }
}
