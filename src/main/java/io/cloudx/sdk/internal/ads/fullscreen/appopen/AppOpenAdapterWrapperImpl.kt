/*
 * Wraps one app-open ad network adapter and turns its listener callbacks into wrapper events on a
 * shared flow. It also reports impressions, clicks and errors to the lifecycle tracker. The
 * adapter is built once from the factory, using a listener that belongs to this wrapper. load
 * suspends until the first Load or Error event arrives. show only records placement and
 * customData, which later impression and click tracking reads. destroy cancels the event scope and
 * then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class AppOpenAdapterWrapperImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createAppOpenAdapter: (listener: CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenAdapterWrapper {

    override val adFormat: CloudXAdFormat = CloudXAdFormat.APP_OPEN

    override val adValues = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    override var placement: String? = null

    private var customData: String? = null

    private val scope: CoroutineScope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")

    /**
     * With no replay or buffer, an event emitted while nothing is collecting is dropped, and emit
     * suspends until current collectors take it.
     */
    internal val _event = MutableSharedFlow<AppOpenAdapterWrapperEvent>()
    override val event: SharedFlow<AppOpenAdapterWrapperEvent> = _event

    /**
     * Starts as null and keeps the most recent adapter error. It is set just before the matching
     * Error event is emitted.
     */
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    private val appOpenAdapter: CloudXAppOpenAdapter

    /**
     * The adapter gets the listener at creation, so all its callbacks go through this wrapper's
     * events and tracker.
     */
    init {
        appOpenAdapter = createAppOpenAdapter(createAdapterListener())
    }

    /**
     * Only the first Load or Error event counts. An Error gives a failure that carries its
     * CloudXError, a Load gives success, and the call waits for as long as neither comes.
     */
    override suspend fun load(): CXResult<Unit> {
        // Start listening before the load is dispatched so the adapter's callback isn't missed.
        val evtJob = scope.async {
            event.first { it is AppOpenAdapterWrapperEvent.Load || it is AppOpenAdapterWrapperEvent.Error }
        }
        val loadParams = AdapterParamsFactory.createLoadParams()
        dispatchAdapterOperation(appOpenAdapter.loadThreadRequirement) {
            appOpenAdapter.load(loadParams)
        }
        val event = evtJob.await()
        return if (event is AppOpenAdapterWrapperEvent.Error) event.error.toFailure() else Unit.toSuccess()
    }

    /**
     * Returns once the show is dispatched. Display, hide and failures arrive later as events.
     */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(appOpenAdapter.showThreadRequirement) {
            appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady() = appOpenAdapter.isAdReady()

    /**
     * After the scope is cancelled, callbacks still reach the tracker, but they no longer emit
     * events or update lastErrorEvent.
     */
    override fun destroy() {
        scope.cancel()
        appOpenAdapter.destroy()
    }

    /**
     * Written by onAdLoaded and read by the impression and click callbacks, which may run on other
     * threads.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Joins the info saved at load with the info each event brings, in that order, before it is
     * sent to the tracker.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?) = mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener() = object : CloudXAppOpenAdapterListener {

        override fun onAdLoaded(extraInfo: Bundle?) {
            loadExtraInfo = copyExtraInfo(extraInfo)
            scope.launch { _event.emit(AppOpenAdapterWrapperEvent.Load) }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            scope.launch { _event.emit(AppOpenAdapterWrapperEvent.Show) }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // Tracks synchronously with the placement and customData from the last show call. The
            // event is emitted afterwards in the scope.
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch { _event.emit(AppOpenAdapterWrapperEvent.Impression) }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch { _event.emit(AppOpenAdapterWrapperEvent.Click) }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            scope.launch { _event.emit(AppOpenAdapterWrapperEvent.Hide) }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Tracked at once, so the error is still recorded after destroy, even though no Error
            // event is emitted then.
            adLifecycleTracker.trackError(error)
            scope.launch {
                _lastErrorEvent.value = error
                _event.emit(AppOpenAdapterWrapperEvent.Error(error))
            }
        }

    }
}
