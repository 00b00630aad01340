/*
 * Adapts a native network adapter to the wrapper contract: adapter callbacks are recorded on the
 * lifecycle tracker and re-emitted as wrapper events on a replaying shared flow. load subscribes
 * for the first loaded or error event, dispatches the adapter load, and turns that event into a
 * success or failure result. Callbacks set the loaded ad and the load metadata, which currentAd
 * and the merged tracking metadata read back. destroy runs once and cancels the scope that every
 * emission runs in.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.withNativeAd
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
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Wraps a [CloudXNativeAdAdapter] for native network demand.
 *
 * Adapter callbacks are tracked through [AdLifecycleTracker] and re-emitted
 * as [NativeWrapperEvent]s on [event].
 *
 * Lifecycle:
 * 1. Wrapper calls [load], which dispatches the adapter load and waits for
 *    the first loaded or error event.
 * 2. Wrapper tracks impression when the adapter reports native impression.
 * 3. Wrapper tracks click when the adapter reports native click.
 *
 * State: Destroyed (terminal) after [destroy].
 */
internal class NativeAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    override val isTransferable: Boolean = false,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeWrapper {

    /**
     * Event emissions and the load waiter run here, so cancelling this scope in destroy drops
     * pending emits and makes a pending load's await throw CancellationException.
     */
    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")

    // ── Composition ───────────────────────────────────────────────

    internal val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    /**
     * A replay of 16 lets the load waiter still see an event that was emitted before its async
     * collector subscribed.
     */
    override val event: SharedFlow<NativeWrapperEvent> = _event

    /**
     * Holds only the most recent error, set after its Error event has been emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val viewContext: Context? get() = null

    // ── Mutable State ─────────────────────────────────────────────

    override var loadedNativeAd: CloudXNativeAd? = null
        /**
         * Assigned inside the coroutine launched by onNativeAdLoaded, so it stays null until that
         * coroutine runs, even after the callback has returned.
         */
        internal set

    /**
     * Written on the adapter's callback thread and read when tracking metadata is merged.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Declared after scope, _event and loadExtraInfo because property initializers run in order
     * and the listener built here uses them.
     */
    private val nativeAdapter: CloudXNativeAdAdapter = createNativeAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)
    override val isDestroyed: Boolean get() = destroyed.get()
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd get() = currentAd()

    // ── Lifecycle ─────────────────────────────────────────────────

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val evtJob = scope.async {
            event.first { it is NativeWrapperEvent.NativeAdLoaded || it is NativeWrapperEvent.Error }
        }
        val loadThreadRequirement = nativeAdapter.loadThreadRequirement
        // Use the adapter's required load dispatch context.
        dispatchAdapterOperation(loadThreadRequirement) {
            nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // Only the two event types filtered above can arrive, so the else branch only makes the
        // when exhaustive.
        return when (val loadEvent = evtJob.await()) {
            is NativeWrapperEvent.NativeAdLoaded -> loadEvent.ad.toSuccess()
            is NativeWrapperEvent.Error -> loadEvent.error.toFailure()
            else -> error("Unexpected native load event: $loadEvent")
        }
    }

    override fun destroy() {
        // getAndSet lets only the first call proceed; later calls return without destroying the
        // adapter again.
        if (destroyed.getAndSet(true)) return

        scope.cancel()
        nativeAdapter.destroy()
    }

    // ── Private Helpers ───────────────────────────────────────────

    // Merge load-callback metadata with event-callback metadata before tracking.
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    /**
     * Until the loaded coroutine has run, the base ad is combined with a null native ad.
     */
    internal fun currentAd(): CloudXAd {
        return ad.withNativeAd(loadedNativeAd)
    }

    private fun createAdapterListener(): CloudXNativeAdAdapterListener {
        return object : CloudXNativeAdAdapterListener {
            /**
             * Per-listener flag set on load, used to report an impression that arrives before any
             * load callback.
             */
            @Volatile
            private var loadDelivered = false

            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                loadDelivered = true
                // Copied synchronously, before launching, so the metadata is already in place for
                // any later click or impression.
                loadExtraInfo = copyExtraInfo(extraInfo)
                scope.launch {
                    // Assigned before emitting so the NativeAdLoaded event's ad already carries
                    // the native ad.
                    loadedNativeAd = nativeAd
                    _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                // Tracking happens synchronously; only the event emission is deferred to the
                // scope.
                adLifecycleTracker.trackClick(extraInfo = effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(NativeWrapperEvent.Click(currentAd()))
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (!loadDelivered) {
                    // The impression is still tracked normally right after this.
                    adLifecycleTracker.trackImpressionBeforeLoad()
                }
                adLifecycleTracker.trackImpression(extraInfo = effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(NativeWrapperEvent.Impression(currentAd()))
                }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeWrapperEvent.Closed(currentAd()))
                }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeWrapperEvent.Expired(currentAd()))
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(NativeWrapperEvent.Error(currentAd(), error))
                    // Set after the emit, so a collector of event can see the error before
                    // lastErrorEvent changes.
                    _lastErrorEvent.value = error
                }
            }
        }
    }

}
