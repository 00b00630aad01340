/*
 * Adapts a mediator-supplied banner to the SDK's AdViewWrapper contract. load installs a new
 * listener on the mediator and starts its load. The first load callback settles the result, and
 * later display, impression, click, expand, collapse and revenue callbacks go to the lifecycle
 * tracker and to the event flow. A successful load stores the view, which attachToAdViewContainer
 * later hands to the current container on the main thread. destroy runs at most once: it releases
 * the tracker selection, then on the main thread removes the attached view and tears down the
 * mediator.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import android.view.View

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.AdViewWrapperEvent
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class AdViewMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXAdViewMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
    private var container: CXAdViewContainer,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : AdViewWrapper {

    private val logger: CloudXLogger = CXLogger.forAdUnit("AdViewMediatorWrapper", cloudXAdUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * destroyed gates the whole wrapper, while mediatorDestroyed is handed to destroyMediatorOnce
     * so that mediator teardown is guarded separately.
     */
    private val destroyed = AtomicBoolean(false)
    private val mediatorDestroyed = AtomicBoolean(false)

    /**
     * Replay of 4 lets a collector that subscribes late still see recent events, such as Load
     * followed by Impression. The extra buffer lets the non-suspending tryEmit in emitEvent
     * succeed while collectors lag.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(
        replay = 4,
        extraBufferCapacity = 64,
    )
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<AdViewWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Volatile because the listener callback writes it, while the main-thread attach and destroy
     * blocks read and clear it.
     */
    @Volatile private var loadedView: View? = null
    /**
     * Read and written only inside runOnMain blocks, so it is confined to the main thread.
     */
    private var attachedView: View? = null
    @Volatile private var loadedData: MediatorAdLifecycleData? = null

    /**
     * Stays 0 until onAdLoaded stores the uptime of a successful load.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set
    @Volatile
    override var didFireImpression: Boolean = false
        private set

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        // No-op: refresh is never suspended for mediator-backed banners.
    }

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val suspendsRefreshWhileDisplayed: Boolean = false

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            destroyed::get,
            { mediator.loadThreadRequirement },
        ) { onSuccess, onFailure ->
            mediator.listener = createMediatorListener(onSuccess, onFailure)
            // A null floorRevenuePerImpressionUsd passes a null floor rather than a zero floor.
            mediator.load(
                MediatorParamsFactory.createAdViewLoadParams(
                    floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                    placement = placement,
                    customData = customData,
                )
            )
        }

        // Only failures are recorded here, because a successful load is already registered with
        // the tracker inside onAdLoaded.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }

        return result
    }

    override fun attachToAdViewContainer() {
        ThreadUtils.runOnMain {
            // Three no-op cases: the wrapper is destroyed, a view is already attached (so repeat
            // calls add nothing), or no view has loaded yet.
            if (destroyed.get()) return@runOnMain
            if (attachedView != null) return@runOnMain
            val view = loadedView ?: return@runOnMain
            attachedView = view
            container.onAdd(view)
        }
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        // Only the reference is swapped and an already attached view is not moved; destroy later
        // calls onRemove on whichever container is held at that moment.
        this.container = container
    }

    override fun onVisibleInAdViewContainer() = Unit

    override fun destroy() {
        // getAndSet makes every call after the first return immediately.
        if (destroyed.getAndSet(true)) return

        adLifecycleTracker.releaseSelection()
        ThreadUtils.runOnMain {
            val view = attachedView
            attachedView = null
            loadedView = null
            // The finally block ensures the mediator is still destroyed and its listener cleared
            // even if onRemove throws.
            try {
                if (view != null) {
                    container.onRemove(view)
                }
            } finally {
                destroyMediatorOnce(
                    destroyed = mediatorDestroyed,
                    logger = logger,
                    clearListener = { mediator.listener = null },
                    destroy = mediator::destroy,
                )
            }
        }
    }

    override fun trackDestroyed(reason: String) {
        // loadedData is null when no load succeeded, so the tracker receives no ad data in that
        // case.
        adLifecycleTracker.trackDestroyed(reason, loadedData)
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXAdViewMediatorListener =
        object : CloudXAdViewMediatorListener {
            // Each load gets a fresh listener, and this flag lets only the first of onAdLoaded or
            // onAdLoadFailed settle it; for example, a failure reported after a load is ignored.
            private val settled = AtomicBoolean(false)

            override fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                if (!settled.compareAndSet(false, true)) return
                // If the wrapper was destroyed before the ad arrived, nothing is stored or emitted
                // and onSuccess is not called.
                if (destroyed.get()) return

                adLifecycleTracker.registerLoadedAd(adInfo)
                // The view, data and timestamp are stored before Load is emitted and onSuccess
                // runs, so an attach made in reaction to either one finds loadedView set.
                loadedView = view
                loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                val ad = adInfo.toAd()
                emitEvent(AdViewWrapperEvent.Load(ad))
                onSuccess(ad)
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                // The destroyed state is not checked here; load() records the error and tracks it
                // after the result returns.
                if (!settled.compareAndSet(false, true)) return
                onFailure(error)
            }

            override fun onAdDisplayFailed(
                adInfo: CloudXMediatorAdInfo,
                error: CloudXError,
                extras: Bundle,
            ) {
                // A display failure updates lastErrorEvent and is reported both to the tracker and
                // as an Error event.
                recordError(error)
                adLifecycleTracker.trackDisplayError(
                    error = error,
                    data = adInfo.toLifecycleData(placement = placement, customData = customData),
                )
                emitEvent(AdViewWrapperEvent.Error(adInfo.toAd(), error))
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Set to true on the first impression and never reset.
                didFireImpression = true
                adLifecycleTracker.trackImpression(
                    data = adInfo.toLifecycleData(placement = placement, customData = customData),
                )
                emitEvent(AdViewWrapperEvent.Impression(adInfo.toAd()))
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(
                    data = adInfo.toLifecycleData(placement = placement, customData = customData),
                )
                emitEvent(AdViewWrapperEvent.Click(adInfo.toAd()))
            }

            override fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.Expanded(adInfo.toAd()))
            }

            override fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.Collapsed(adInfo.toAd()))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.RevenuePaid(adInfo.toAd()))
            }
        }

    /**
     * Each callback builds its CloudXAd from the mediator info, tagged with this wrapper's ad unit
     * id and placement.
     */
    private fun CloudXMediatorAdInfo.toAd(): CloudXAd =
        toCloudXAd(cloudXAdUnitId).withPlacement(placement)

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun emitEvent(event: AdViewWrapperEvent) {
        // tryEmit never suspends, so when the buffer is full the event is dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
