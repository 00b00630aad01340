/*
 * Wraps one network interstitial adapter and turns its listener callbacks into events on a shared
 * flow, emitted from a main-thread scope. load starts waiting for the first Load or Error event
 * before it asks the adapter to load, then maps that event to a result. show stores the placement
 * and custom data so that impression and click callbacks can pass them to the lifecycle tracker,
 * along with extra info merged from the load callback. destroy cancels the scope, which also
 * cancels any load still waiting for its event.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class InterstitialAdapterWrapperImpl(
    override val adUnitId: String,

    override val networkName: String,
    override val networkPlacement: String?,

    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,

    auctionPayload: String,
    bidPayload: String,

    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,

    createInterstitialAdapter: (adapterListener: CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : InterstitialAdapterWrapper {

    override val adFormat: CloudXAdFormat = CloudXAdFormat.INTERSTITIAL

    override val adValues: Map<String, String> = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload
    )

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")

    /**
     * No replay or buffer is set, so an event emitted while nothing collects is dropped; load
     * therefore starts its collector before it dispatches the adapter call.
     */
    private val _event = MutableSharedFlow<InterstitialAdapterWrapperEvent>()
    override val event: SharedFlow<InterstitialAdapterWrapperEvent> = _event

    /**
     * Starts as null and keeps the most recent error; a later successful load does not clear it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Volatile because onAdLoaded writes this from whatever thread the adapter calls back on,
     * while impression and click callbacks read it.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Property initializers run in order, so scope and _event already exist when this listener is
     * created and captured by the adapter.
     */
    private val interstitialAdapter = createInterstitialAdapter(createAdapterListener())

    override var placement: String? = null
        private set

    private var customData: String? = null

    override suspend fun load(): CXResult<Unit> {
        // Waits for the first load outcome reported by the adapter.
        val evtJob = scope.async {
            event.first {
                it is InterstitialAdapterWrapperEvent.Load || it is InterstitialAdapterWrapperEvent.Error
            }
        }

        dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
            interstitialAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // If the adapter calls onAdError(e), Error(e) is emitted and load returns a failure
        // carrying e; Load gives success, and events such as Show are skipped by the filter.
        return when (val loadEvent = evtJob.await()) {
            is InterstitialAdapterWrapperEvent.Error -> toFailure(loadEvent.error)
            else -> toSuccess(Unit)
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Set before the show is dispatched, so impression and click callbacks that fire during
        // display read these values.
        this.placement = placement
        this.customData = customData

        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady

    override fun destroy() {
        scope.cancel()
        interstitialAdapter.destroy()
    }

    /**
     * Combines the extra info saved at load time with the bundle from the current callback; how
     * the two combine is decided by mergeEventExtraInfo.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?) =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener(): CloudXInterstitialAdapterListener {
        return object : CloudXInterstitialAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                // Saved for merging into later impression and click tracking.
                loadExtraInfo = copyExtraInfo(extraInfo)
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Load) }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Show) }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // The tracker is called directly on the callback's thread, before the Impression
                // event is queued on the scope.
                adLifecycleTracker.trackImpression(
                    placement,
                    customData,
                    effectiveExtraInfo(extraInfo)
                )
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Impression) }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(
                    placement,
                    customData,
                    effectiveExtraInfo(extraInfo)
                )
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Click) }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Hide) }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                // The error is stored before the Error event is emitted in the same coroutine, so
                // collectors that see the event can already read lastErrorEvent.
                scope.launch {
                    _lastErrorEvent.value = error
                    _event.emit(InterstitialAdapterWrapperEvent.Error(error))
                }
            }
        }
    }
}
