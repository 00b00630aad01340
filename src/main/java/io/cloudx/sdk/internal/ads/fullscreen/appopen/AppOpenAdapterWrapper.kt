/*
 * Wraps an app-open adapter and turns its listener callbacks into typed events on a shared flow,
 * reporting impressions, clicks and errors to the lifecycle tracker. load subscribes to that flow
 * before it asks the adapter to load. It then suspends until the first Load or Error event and
 * turns that event into a result. show stores the placement and custom data for later callbacks,
 * then dispatches the adapter's show on the thread the adapter requires. destroy takes effect
 * once, cancelling the wrapper's scope and destroying the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withPlacement
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** Adapter wrapper for app-open ads. */
internal class AppOpenAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createAppOpenAdapter: (
        appOpenAdapterListener: CloudXAppOpenAdapterListener,
    ) -> CloudXAppOpenAdapter,
) : AppOpenWrapper {

    /**
     * Both stay null until show runs, so events before that, such as Load, pass a null placement
     * to withPlacement and report no custom data.
     */
    private var placement: String? = null
    private var customData: String? = null
    private val scope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")
    private val logger = CXLogger.forAdUnit("AppOpenAdapterWrapper", ad.adUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * There is no replay, so events emitted while nobody collects are lost. With the default
     * overflow policy, tryEmit returns false once collectors fall 64 events behind, and emitEvent
     * logs that failure.
     */
    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<AppOpenWrapperEvent> = _event

    /**
     * Holds the most recent adapter error as state, so it can still be read after the Error event
     * has gone by.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /** Latest `extraInfo` delivered at adapter load. */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * The listener is built during construction and reads this wrapper's fields when callbacks
     * arrive.
     */
    private val appOpenAdapter = createAppOpenAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)
    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)

    override val isTransferable: Boolean get() = transferable

    override val viewContext: Context? get() = null

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override val isDestroyed: Boolean get() = destroyed.get()

    override val currentAdSnapshot: CloudXAd get() = currentAd()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<out CloudXAd> {
        // UNDISPATCHED runs the coroutine until it suspends inside first, so the subscription
        // exists before the adapter load is dispatched. A Load or Error emitted synchronously by
        // the adapter is then caught rather than dropped. If destroy cancels the scope, await
        // throws CancellationException.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is AppOpenWrapperEvent.Load || it is AppOpenWrapperEvent.Error }
        }

        val adapterLoadParams = AdapterParamsFactory.createLoadParams()
        val loadThread = appOpenAdapter.loadThreadRequirement
        dispatchAdapterOperation(loadThread) {
            appOpenAdapter.load(adapterLoadParams)
        }

        // The predicate on first only admits Load and Error, so those two branches carry the
        // outcome.
        return when (val e = evtJob.await()) {
            is AppOpenWrapperEvent.Load -> {
                e.ad.toSuccess()
            }

            is AppOpenWrapperEvent.Error -> {
                e.error.toFailure()
            }

            else -> {
                error("Unexpected app-open load event: $e")
            }
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // These are stored before dispatching, so impression and click callbacks fired during show
        // report them.
        this.placement = placement
        this.customData = customData
        val showThread = appOpenAdapter.showThreadRequirement
        dispatchAdapterOperation(showThread) {
            appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = appOpenAdapter.isAdReady()

    override fun destroy() {
        // getAndSet lets only the first caller proceed. Later or concurrent calls return without
        // cancelling or destroying again.
        if (destroyed.getAndSet(true)) return
        scope.cancel()
        appOpenAdapter.destroy()
    }

    /** Merges the load-time extra info with the extra info delivered with an event. */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun currentAd(): CloudXAd = ad.withPlacement(placement)

    /**
     * tryEmit does not suspend, so this can be called from adapter callbacks on any thread. A
     * failed emit is logged and the event is not retried.
     */
    private fun emitEvent(event: AppOpenWrapperEvent) {
        val emitted = _event.tryEmit(event)
        if (!emitted) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun createAdapterListener(): CloudXAppOpenAdapterListener {

        return object : CloudXAppOpenAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                // The copy is kept so impression and click callbacks can merge it with their own
                // extra info through effectiveExtraInfo.
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(AppOpenWrapperEvent.Load(currentAd()))
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(AppOpenWrapperEvent.Show(currentAd()))
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // The impression is tracked before the events go out. Each impression then emits
                // both Impression and RevenuePaid, in that order.
                adLifecycleTracker.trackImpression(
                    placement = placement,
                    customData = customData,
                    effectiveExtraInfo(extraInfo),
                )
                emitEvent(AppOpenWrapperEvent.Impression(currentAd()))
                emitEvent(AppOpenWrapperEvent.RevenuePaid(currentAd()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(
                    placement = placement,
                    customData = customData,
                    effectiveExtraInfo(extraInfo),
                )
                emitEvent(AppOpenWrapperEvent.Click(currentAd()))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(AppOpenWrapperEvent.Hide(currentAd()))
            }

            /**
             * The error is tracked, then emitted, which lets a pending load return its failure,
             * and only then stored in lastErrorEvent.
             */
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                emitEvent(AppOpenWrapperEvent.Error(currentAd(), error))
                _lastErrorEvent.value = error
            }
        }
    }
}
