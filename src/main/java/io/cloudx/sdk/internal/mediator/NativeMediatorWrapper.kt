/*
 * Adapts a CloudXNativeAdMediator to the NativeWrapper contract. The load method installs a
 * listener on the mediator and starts its load through runMediatorLoad, and the first load
 * callback becomes the returned CXResult. After that, the same listener forwards impressions,
 * clicks, expiry and revenue to the tracker and to a replayed event flow. The destroyed flag and
 * isPartnerExpired filter which of those callbacks get through. On success the listener writes the
 * loaded state (native ad, load time, lifecycle data), which toAd, trackDestroyed and the public
 * properties then read.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.nativead.NativeWrapper
import io.cloudx.sdk.internal.ads.nativead.NativeWrapperEvent
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXNativeAdMediator
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class NativeMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXNativeAdMediator,
    private val tracker: MediatorAdLifecycleTracker,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService,
) : NativeWrapper {

    private val logger = CXLogger.forAdUnit("NativeMediatorWrapper", cloudXAdUnitId)
    private val destroyed = AtomicBoolean(false)

    /**
     * Replays up to the last 16 events to each new collector, so a subscriber that starts after
     * load still sees NativeAdLoaded.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(
        replay = 16
    )
    override val event: SharedFlow<NativeWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val didFireImpression: Boolean
        get() = tracker.didFireImpression

    /**
     * Mediated native ads carry no bid deadline here, so this is always null.
     */
    override val deadline: BidDeadline? = null

    /**
     * Set by onAdExpired and by destroy. Once it is true, impressions are ignored, and revenue is
     * reported only if an impression already fired.
     */
    @Volatile
    override var isPartnerExpired: Boolean = false
        private set

    /**
     * Uptime in milliseconds from timeProvider at the moment onAdLoaded accepted the ad; it stays
     * 0 until then.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    @Volatile
    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    /**
     * Lifecycle data captured when the ad loads and handed to tracker.trackDestroyed; it is null
     * if no ad was accepted.
     */
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The listener is assigned before mediator.load, so callbacks fired during or right after
        // the load call reach it.
        val result = runMediatorLoad(
            isDestroyed = destroyed::get,
            requirement = { mediator.loadThreadRequirement },
        ) { onSuccess, onFailure ->
            mediator.listener = createListener(onSuccess, onFailure)
            // A null floor stays null; otherwise the USD per-impression value is wrapped, so 0.5
            // becomes CloudXMediatorFloor(0.5).
            val floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor)
            mediator.load(MediatorParamsFactory.createNativeLoadParams(floor, placement, customData))
        }
        // A failure is stored as the latest error for observers and also reported to the tracker;
        // a success is returned unchanged.
        if (result is CXResult.Failure) {
            _lastErrorEvent.value = result.error
            tracker.trackLoadError(result.error)
        }
        return result
    }

    override fun destroy() {
        // destroyMediatorOnce gets the same destroyed flag that load and the listener check, plus
        // separate steps to detach the listener and to destroy the mediator.
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroy = mediator::destroy,
        )
        // Setting isPartnerExpired here turns later impression callbacks into no-ops and blocks
        // revenue unless an impression had already fired.
        loadedNativeAd = null
        isPartnerExpired = true
        tracker.releaseSelection()
    }

    override fun trackDestroyed(reason: String) {
        tracker.trackDestroyed(reason, loadedData)
    }

    private fun createListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXNativeAdMediatorListener = object : CloudXNativeAdMediatorListener {
        private val loadSettled = AtomicBoolean(false)

        override fun onAdLoaded(nativeAd: CloudXNativeAd, adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Only the first load outcome counts; a late or repeated callback after success or
            // failure is ignored, so onSuccess or onFailure runs at most once.
            if (!loadSettled.compareAndSet(false, true)) return
            // A load that completes after destroy is reported as a failure, and the ad is neither
            // stored nor tracked.
            if (destroyed.get()) {
                onFailure(CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError("Mediator wrapper destroyed"))
                return
            }
            // These fields are written before toAd, which attaches loadedNativeAd, and before
            // onSuccess, so callers see the loaded state.
            loadedNativeAd = nativeAd
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            loadedData = adInfo.toLifecycleData(placement, customData)
            tracker.registerLoadedAd(adInfo)
            val ad = adInfo.toAd()
            emit(NativeWrapperEvent.NativeAdLoaded(ad))
            onSuccess(ad)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            if (loadSettled.compareAndSet(false, true)) onFailure(error)
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            if (destroyed.get() || isPartnerExpired) return
            tracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emit(NativeWrapperEvent.Impression(adInfo.toAd()))
        }

        // Clicks are still tracked after partner expiry; only destroy stops them.
        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            if (destroyed.get()) return
            tracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emit(NativeWrapperEvent.Click(adInfo.toAd()))
        }

        // Expiry has no destroyed check, so it still releases the tracker selection and emits
        // Expired after destroy.
        override fun onAdExpired(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            isPartnerExpired = true
            tracker.releaseSelection()
            emit(NativeWrapperEvent.Expired(adInfo.toAd()))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Revenue still counts after expiry if the impression was already fired.
            if (destroyed.get() || (isPartnerExpired && !didFireImpression)) return
            // For example, expiry after an impression still emits RevenuePaid, while expiry before
            // any impression drops it.
            emit(NativeWrapperEvent.RevenuePaid(adInfo.toAd()))
        }
    }

    /**
     * Builds the public ad from the mediator info, this wrapper's placement and the current
     * loadedNativeAd, which is null before load and after destroy.
     */
    private fun CloudXMediatorAdInfo.toAd(): CloudXAd = toCloudXAd(cloudXAdUnitId)
        .withPlacement(placement)
        .withNativeAd(loadedNativeAd)

    /**
     * tryEmit never suspends, so callbacks can emit from any thread; an event the buffer refuses
     * is lost and only logged.
     */
    private fun emit(event: NativeWrapperEvent) {
        if (!_event.tryEmit(event)) logger.e("Failed to emit event: ${event.javaClass.simpleName}")
    }
}
