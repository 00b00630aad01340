/*
 * Wraps a network's native ad adapter and turns its listener callbacks into events for the rest of
 * the SDK. The adapter is built at construction with a listener from createAdapterListener, and
 * each callback launches a coroutine on the delegate's main scope. That coroutine emits an event
 * on the shared flow and, for most events, reports it to the lifecycle tracker. load waits on that
 * flow for the outcome, and destroy cancels the scope and then the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class NativeAdapterDelegateImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    internal val adLifecycleTracker: AdLifecycleTracker,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter
) : NativeAdapterDelegate {

    /**
     * Every listener coroutine and the load wait run here, so cancelling it in destroy stops all
     * pending work at once.
     */
    private val scope: CoroutineScope = ThreadUtils.createMainScope("NativeAdapterDelegate")

    /**
     * With no replay or buffer, an event emitted while nobody is collecting is lost, and emit
     * suspends until every current collector has taken the value.
     */
    internal val _event = MutableSharedFlow<NativeAdapterDelegateEvent>()
    /**
     * Holds only the latest error, so a late reader still sees it; load and destroy never reset
     * it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<NativeAdapterDelegateEvent>
        get() = _event

    override val lastErrorEvent: StateFlow<CloudXError?>
        get() = _lastErrorEvent

    override var loadedNativeAd: CloudXNativeAd? = null
        internal set
    override val nativeAd: CloudXNativeAd? get() = loadedNativeAd

    override suspend fun load(): Boolean {
        // Subscribe before starting the load so the resulting event is not missed.
        val evtJob = scope.async {
            // Finishes on the first load or error event, so Impression, Click, Closed or Expired
            // events arriving first do not end the wait.
            event.first {
                it is NativeAdapterDelegateEvent.NativeAdLoaded
                        || it is NativeAdapterDelegateEvent.Error
            }
        }

        nativeAdapter.load(AdapterParamsFactory.createLoadParams())

        // Returns true only for NativeAdLoaded and false for Error; if destroy cancels the scope
        // during the wait, await throws CancellationException.
        return evtJob.await() is NativeAdapterDelegateEvent.NativeAdLoaded
    }

    override fun destroy() {
        // The scope is cancelled before the adapter is destroyed, so callbacks the adapter fires
        // while shutting down launch nothing.
        scope.cancel()
        nativeAdapter.destroy()
    }

    /**
     * Built during construction, after scope and the flows are set up, which the listener needs
     * once it is called.
     */
    private val nativeAdapter = createNativeAdapter(createAdapterListener())

    private fun createAdapterListener() = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            scope.launch {
                // Set before emitting so collectors that get NativeAdLoaded already see nativeAd
                // as non-null.
                loadedNativeAd = nativeAd
                _event.emit(NativeAdapterDelegateEvent.NativeAdLoaded(nativeAd, extraInfo))
                adLifecycleTracker.trackLoadSuccess(extraInfo)
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Impression(extraInfo))
                adLifecycleTracker.trackImpression(extraInfo = extraInfo)
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Click)
                adLifecycleTracker.trackClick()
            }
        }

        override fun onAdClosed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Closed)
            }
        }

        override fun onAdExpired(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Expired)
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Error(error))
                _lastErrorEvent.value = error
                adLifecycleTracker.trackError(error)
            }
        }
    }
}
