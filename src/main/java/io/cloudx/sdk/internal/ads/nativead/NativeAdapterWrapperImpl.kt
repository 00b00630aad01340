package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Native ad adapter wrapper - wraps `CloudXNativeAdAdapter`.
 *
 * The loaded native ad is exposed via the `nativeAd` property.
 */
internal class NativeAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createNativeAdapter: (listener: CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeAdapterWrapper {

    override val adValues: Map<String, String> =
        cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)
    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")

    /**
     * Replay keeps the last 16 events, so a subscriber that starts after an event was emitted
     * still receives it.
     */
    internal val _event = MutableSharedFlow<NativeAdapterWrapperEvent>(replay = 16)
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event = _event as SharedFlow<NativeAdapterWrapperEvent>
    override val lastErrorEvent = _lastErrorEvent as StateFlow<CloudXError?>

    /**
     * The loaded native ad, populated after successful load.
     */
    override var loadedNativeAd: CloudXNativeAd? = null
        internal set
    override val nativeAd: CloudXNativeAd?
        get() = loadedNativeAd

    private val nativeAdapter: CloudXNativeAdAdapter = createNativeAdapter(createAdapterListener())

    // Extra info delivered with the load callback, merged into later event extra info.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Event extra info is combined with the info stored at load; before a load callback the stored
     * part is null.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener(): CloudXNativeAdAdapterListener {
        return object : CloudXNativeAdAdapterListener {
            // Gates the load-before-impression check.
            @Volatile
            private var loadDelivered = false

            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                // Set on the calling thread before any launch, so an impression reported right
                // after this callback is not counted as before-load.
                loadDelivered = true
                // Stored as a copy so later changes the adapter makes to its bundle do not alter
                // the info merged into impression and click events.
                this@NativeAdapterWrapperImpl.loadExtraInfo = copyExtraInfo(extraInfo)
                scope.launch {
                    // Assigned on the main scope before NativeAdLoaded is emitted, so a collector
                    // reacting to it sees the ad set.
                    loadedNativeAd = nativeAd
                    _event.emit(NativeAdapterWrapperEvent.NativeAdLoaded(nativeAd, extraInfo))
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (!loadDelivered) {
                    adLifecycleTracker.trackImpressionBeforeLoad()
                }
                // Tracking runs on the callback thread, not in the scope, so it still happens
                // after destroy() cancels the scope.
                adLifecycleTracker.trackImpression(extraInfo = effectiveExtraInfo(extraInfo))
                scope.launch { _event.emit(NativeAdapterWrapperEvent.Impression(extraInfo)) }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(extraInfo = effectiveExtraInfo(extraInfo))
                scope.launch { _event.emit(NativeAdapterWrapperEvent.Click) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch { _event.emit(NativeAdapterWrapperEvent.Closed) }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch { _event.emit(NativeAdapterWrapperEvent.Expired) }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // Counted even if the scope is cancelled; only the state and event updates below
                // depend on the scope.
                adLifecycleTracker.trackError(error)
                scope.launch {
                    // Set before Error is emitted so a collector that reads lastErrorEvent on
                    // Error sees this error.
                    _lastErrorEvent.value = error
                    _event.emit(NativeAdapterWrapperEvent.Error(error))
                }
            }
        }
    }

    /**
     * Suspends until the adapter reports NativeAdLoaded or Error; both end the wait. With a replay
     * of 16, an earlier one still in the buffer satisfies the wait at once.
     */
    override suspend fun load(): CXResult<Unit> {
        // Subscribe before dispatching the load so the terminal event is not missed.
        val evtJob = scope.async {
            event.first { it is NativeAdapterWrapperEvent.NativeAdLoaded || it is NativeAdapterWrapperEvent.Error }
        }

        dispatchAdapterOperation(nativeAdapter.loadThreadRequirement) {
            nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // Map the terminal event to a result.
        return when (val event = evtJob.await()) {
            is NativeAdapterWrapperEvent.Error -> event.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

    override fun destroy() {
        // Cancelling first stops pending emits, so no events are published while or after the
        // adapter is destroyed.
        scope.cancel()

        // Destroy the adapter
        nativeAdapter.destroy()
    }
}
