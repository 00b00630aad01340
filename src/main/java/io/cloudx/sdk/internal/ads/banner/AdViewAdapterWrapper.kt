/*
 * Adapts a network banner adapter to the SDK's wrapper interface. load subscribes to the event
 * flow, starts the adapter load on its required thread and suspends until the listener reports
 * Load or Error. attachToAdViewContainer then adds the loaded view to the container, and destroy
 * tears down the adapter, the view and the main scope. The listener records impressions, clicks
 * and errors through AdLifecycleTracker on the calling thread and emits events through the main
 * scope, which destroy cancels so no event follows teardown.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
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
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Banner wrapper around a network's [CloudXAdViewAdapter]: loads it, adds its view to the ad view
 * container and turns the adapter callbacks into [AdViewWrapperEvent]s carrying [ad].
 */
internal class AdViewAdapterWrapper(
    internal val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    // Whether the adapter starts display as soon as its view is attached, or only once the view is
    // visible in the container (onVisibleInAdViewContainer).
    private val startDisplayOnAttach: Boolean = true,
    createAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : AdViewWrapper {

    /**
     * Read once from the ad and passed with every impression and click that is tracked.
     */
    private val placement: String? = ad.placement

    private val logger: CloudXLogger = CXLogger.forComponent("AdViewAdapterWrapper")
    /**
     * Main-thread scope for event emits and the Load hand-off; destroy cancels it.
     */
    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")

    /**
     * A replay of 4 lets a subscriber that arrives after a burst of callbacks still see recent
     * events, including the load outcome.
     */
    internal val _event = MutableSharedFlow<AdViewWrapperEvent>(replay = 4)
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    /**
     * Written only by the listener on the main scope after load, and cleared by destroy; null
     * means there is no view to attach.
     */
    @Volatile
    internal var loadedView: View? = null

    /**
     * The view currently added to the container; destroy reads it to decide whether a removal is
     * needed.
     */
    @Volatile
    private var attachedView: View? = null

    /**
     * Copy of the bundle onAdLoaded received; merged under each impression's and click's own
     * extras.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Atomic so concurrent destroy calls from any thread agree on which one tears down.
     */
    private val destroyed = AtomicBoolean(false)

    override val isDestroyed: Boolean
        get() = destroyed.get()

    /**
     * Read from the lifecycle tracker rather than kept here.
     */
    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val currentAdSnapshot: CloudXAd
        get() = ad

    /**
     * Null before the adapter delivered a view and after destroy.
     */
    override val viewContext: android.content.Context?
        get() = loadedView?.context

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    /**
     * Set by the manager for banners that suspend refresh; called with true on display and false
     * on hide.
     */
    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    override fun rebindAdViewContainer(adViewContainer: CXAdViewContainer) {
        // Affects later attach and destroy calls only.
        this.adViewContainer = adViewContainer
    }

    /**
     * Declared after the flows, scope and fields above, so a callback the adapter fires while
     * being created already finds them initialized.
     */
    private val bannerAdapter = createAdapter(createAdapterListener())

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Subscribe before starting the load so the outcome event is not missed.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // Only Load and Error end the wait; Show, Impression and the other events are skipped.
            event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        }

        dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
            bannerAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // Suspends until the adapter reports Load or Error; without either callback, this call
        // never returns.
        val evt = evtJob.await()
        // An Error maps to a failure carrying the adapter's error; a Load maps to a success
        // carrying the wrapper's ad.
        return if (evt is AdViewWrapperEvent.Error) evt.error.toFailure() else evt.ad.toSuccess()
    }

    override fun attachToAdViewContainer() {
        // A destroyed wrapper never adds a view.
        if (destroyed.get()) return
        // Until the Load hand-off sets loadedView there is nothing to attach, so the call does
        // nothing.
        val view = loadedView ?: return

        // attachedView marks the view as claimed, so repeated calls attach it at most once.
        if (attachedView != null) return
        attachedView = view

        // destroy() may run between the checks above and here; re-checking after claiming
        // attachedView keeps a destroyed wrapper from adding its view.
        if (destroyed.get()) {
            attachedView = null
            return
        }

        adViewContainer.onAdd(view)

        // destroy() may have run while onAdd was in progress and seen attachedView set, but this
        // path still undoes the add so the view is never left in the container after destroy.
        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(view)
            return
        }

        // An adapter exception here is logged and swallowed, so the view stays attached and
        // display still starts.
        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (e: Exception) {
            logger.e("onAttachedToAdViewContainer failed", e)
        }
        // With startDisplayOnAttach false, display waits for a later onVisibleInAdViewContainer
        // call.
        if (startDisplayOnAttach) onVisibleInAdViewContainer()
    }

    override fun onVisibleInAdViewContainer() {
        // Only an attached view of a live wrapper is reported visible; adapters that don't
        // implement CloudXAdViewForegroundListener get nothing.
        if (destroyed.get() || attachedView == null) return
        (bannerAdapter as? CloudXAdViewForegroundListener)?.onVisibleInAdViewContainer()
    }

    override fun destroy() {
        // getAndSet makes destroy idempotent: only the first caller cancels the scope, destroys
        // the adapter and removes the view.
        if (destroyed.getAndSet(true)) return

        // Cancelling first stops pending listener coroutines from setting loadedView or emitting
        // events after teardown.
        scope.cancel()
        // Dropped so a late onAdDisplayed or onAdHidden can no longer reach the manager's timer.
        refreshSuspensionListener = null
        bannerAdapter.destroy()

        // Captured before clearing, so the posted removal still knows which view to take out.
        val viewToRemove = attachedView
        attachedView = null
        loadedView = null

        if (viewToRemove != null) {
            // Removal is posted to the main thread because destroy() may be called from any
            // thread.
            ThreadUtils.runOnMain {
                adViewContainer.onRemove(viewToRemove)
            }
        }
    }

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    /**
     * One listener per wrapper, built before the adapter and handed to createAdapter.
     */
    private fun createAdapterListener() = object : CloudXAdViewAdapterListener {

        // Volatile because callbacks may arrive on threads other than the one that set it.
        @Volatile
        private var loadDelivered = false

        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            // Set synchronously, before the coroutine below runs, so an impression that arrives
            // right after load is not counted as before load.
            loadDelivered = true
            // Copied here so later impression and click tracking can merge the load-time extras
            // with each event's own extras.
            loadExtraInfo = copyExtraInfo(extraInfo)
            scope.launch {
                // Assigned on the main scope, so attachToAdViewContainer sees the view no earlier
                // than the Load event is emitted.
                loadedView = view
                _event.emit(AdViewWrapperEvent.Load(ad))
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            // Called on the adapter's callback thread, before the Show emit and independent of it.
            if (suspendsRefreshWhileDisplayed) refreshSuspensionListener?.invoke(true)
            scope.launch {
                _event.emit(AdViewWrapperEvent.Show(ad))
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // Some networks report an impression before onAdLoaded; that case is tracked
            // separately and the impression is still recorded.
            if (!loadDelivered) {
                adLifecycleTracker.trackImpressionBeforeLoad(placement, customData)
            }
            // Example: load extras {a=1, b=2} and impression extras {b=3} give {a=1, b=3}.
            val effectiveExtra = effectiveExtraInfo(extraInfo)
            // Tracking runs synchronously on the callback thread; only the event emit waits for
            // the main scope.
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtra)
            scope.launch {
                _event.emit(AdViewWrapperEvent.Impression(ad))
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            val effectiveExtra = effectiveExtraInfo(extraInfo)
            // Clicks merge extras the same way impressions do.
            adLifecycleTracker.trackClick(placement, customData, effectiveExtra)
            scope.launch {
                _event.emit(AdViewWrapperEvent.Click(ad))
            }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            // Hide lifts the refresh suspension that onAdDisplayed set.
            if (suspendsRefreshWhileDisplayed) refreshSuspensionListener?.invoke(false)
            scope.launch {
                _event.emit(AdViewWrapperEvent.Hide(ad))
            }
        }

        override fun onAdExpanded(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(AdViewWrapperEvent.Expanded(ad))
            }
        }

        override fun onAdCollapsed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(AdViewWrapperEvent.Collapsed(ad))
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The tracker records the error at once; lastErrorEvent and the Error event follow on
            // the main scope.
            adLifecycleTracker.trackError(error)
            scope.launch {
                // Set before emitting Error so a collector reacting to the event already sees it
                // in lastErrorEvent.
                _lastErrorEvent.value = error
                _event.emit(AdViewWrapperEvent.Error(ad, error))
            }
        }
    }
}
