/*
 * Adapts an external interstitial mediator to the SDK's interstitial wrapper contract. load
 * installs a listener that turns mediator callbacks into CloudXAd values and events, and that
 * completes the pending load through runMediatorLoad's success and failure callbacks. show stores
 * placement and custom data so that later callbacks report them. Failures from load, show and
 * display callbacks update lastErrorEvent and go to the lifecycle tracker. The destroyed flag is
 * checked by load, show and isAdReady, and destroy also clears the mediator's listener.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wrapper implementation for interstitial mediated SDK using the mediator pattern
 */

internal class InterstitialMediatorWrapper(
  private val cloudXAdUnitId: String,
  private val mediator: CloudXInterstitialMediator,
  private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : InterstitialWrapper {

    private val logger = CXLogger.forAdUnit("InterstitialMediatorWrapper", adUnitId = cloudXAdUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Read through lambdas by load, show and isAdReady, and handed to destroyMediatorOnce by
     * destroy.
     */
    private val destroyed = AtomicBoolean(false)

    // Event streams
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    /**
     * With no replay and a 64-slot extra buffer, tryEmit never suspends a mediator callback.
     * Events emitted while nobody collects are not kept.
     */
    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    /**
     * Holds only the most recent error, overwritten by each failure, and null until the first one.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Written by show and read by listener callbacks, so impression, click and display-error data
     * carry the latest show's values. They stay null until the first show.
     */
    private var placement: String? = null
    private var customData: String? = null
    /**
     * Set in onAdLoaded and used by show to describe a failed show, with fallbacks when no load
     * has succeeded.
     */
    @Volatile private var loadedData: MediatorAdLifecycleData? = null
    @Volatile private var loadedAd: CloudXAd? = null

    override suspend fun load(
        params: AdWrapperLoadParams,
    ): CXResult<CloudXAd> {
        // The mediator's listener is replaced on every load before mediator.load runs. A null
        // floor sends no floor, and a floor of 0.5 becomes CloudXMediatorFloor(0.5).
        val result = runMediatorLoad(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        params.floorRevenuePerImpressionUsd?.let { floor -> CloudXMediatorFloor(floor) }
                    )
                )
            }
        )
        // Only failures are handled here; success is already emitted as a Load event by
        // onAdLoaded.
        if (result is CXResult.Failure) { recordError(result.error); adLifecycleTracker.trackLoadError(result.error) }
        return result
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        // Saved before showing so that callbacks fired during display see this show's placement
        // and data.
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.showThreadRequirement },
            show = { mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData)) }
        )
        if (result is CXResult.Failure) {
            recordError(result.error)
            // copy keeps network, creative and revenue from the last load but swaps in this show's
            // placement and custom data. Without a load, those ad fields are null.
            val errorData = loadedData?.copy(placement = placement, customData = customData)
                ?: MediatorAdLifecycleData(placement = placement, customData = customData, networkName = null, creativeId = null, revenueUsd = null, revenuePrecision = null)
            adLifecycleTracker.trackDisplayError(result.error, errorData)
            // An UnloadedErrorCloudXAd stands in when no ad has loaded, so the Error event always
            // carries an ad.
            val errorAd = loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(adFormat = CloudXAdFormat.INTERSTITIAL, adUnitId = cloudXAdUnitId, placement = placement)
            emitEvent(InterstitialWrapperEvent.Error(errorAd, result.error))
        }
    }

    override fun isAdReady(): Boolean =
        readMediatorReadiness(logger, { destroyed.get() }, mediator::isAdReady)

    override fun destroy() {
        destroyMediatorOnce(destroyed, logger, { mediator.listener = null }, mediator::destroy)
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXInterstitialMediatorListener = object : CloudXInterstitialMediatorListener {

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            val ad = adInfo.toCloudXAd(cloudXAdUnitId)
            // State is saved before the Load event and onSuccess, so a show started right after
            // the load completes finds loadedData and loadedAd.
            loadedData = adInfo.toLifecycleData(placement, customData); loadedAd = ad; emitEvent(InterstitialWrapperEvent.Load(ad)); onSuccess(ad)
        }

        // This only completes the load; load() records the error and tracks it once the result
        // returns.
        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(InterstitialWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        // Handled like a failed show request, but the ad and lifecycle data come from the
        // callback's adInfo.
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(InterstitialWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
        }

        // Impressions and clicks go to the tracker as well as the event stream, while displayed,
        // hidden and revenue callbacks are only emitted.
        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(InterstitialWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(InterstitialWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(InterstitialWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(InterstitialWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    /**
     * A failed emit is logged and the event is dropped.
     */
    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
