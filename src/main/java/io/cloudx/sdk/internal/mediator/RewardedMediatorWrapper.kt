/*
 * Adapts a rewarded mediator to the SDK's rewarded wrapper contract. load() installs a fresh
 * listener, passes an optional price floor and suspends until the listener reports success or
 * failure. show() stores placement and custom data, then asks the mediator to display. Listener
 * callbacks keep the loaded ad and its lifecycle data, report to the tracker, and emit wrapper
 * events on a buffered shared flow, while errors also land in a state flow that keeps the latest
 * one. destroy() clears the listener and tears down the mediator, and the shared destroyed flag is
 * handed to the load, show, readiness and destroy helpers.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AdWrapper implementation that wraps CloudXRewardedMediator.
 *
 * Mediator callbacks are translated into RewardedWrapperEvent emissions and lifecycle tracking.
 *
 * Threading:
 * - Load and show run on the threads the mediator requires via its load/show thread requirements.
 */
internal class RewardedMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXRewardedMediator,
    // Records load/display errors as well as impression, click and reward lifecycle data.
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : RewardedWrapper {

    private val logger = CXLogger.forAdUnit("RewardedMediatorWrapper", cloudXAdUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Flipped by destroy() through destroyMediatorOnce; the other helpers read it through
     * destroyed::get.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * With no replay, events emitted while nobody collects are not kept. The 64 extra slots let
     * tryEmit succeed without suspending while collectors lag.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Holds only the most recent load or show error; nothing in this class resets it to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Written by onAdLoaded on whatever thread the mediator calls back on, and read in show().
     */
    @Volatile
    private var loadedAd: CloudXAd? = null

    // Captured at show() so tracker callbacks include placement and custom data.
    private var placement: String? = null
    private var customData: String? = null

    /**
     * Built in onAdLoaded with whatever placement and customData held then, so show() copies in
     * the show-time values before tracking a failure.
     */
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    /**
     * Each call replaces the mediator's listener, so later mediator callbacks go to the listener
     * bound to this call's onSuccess and onFailure.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> =
        runMediatorLoad(destroyed::get, { mediator.loadThreadRequirement }) { onSuccess, onFailure ->
            mediator.listener = createMediatorListener(onSuccess, onFailure)
            // A floor value is wrapped in CloudXMediatorFloor; a missing value passes a null
            // floor.
            val floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it) }
            mediator.load(MediatorParamsFactory.createLoadParams(floor))
        }.also { result ->
            if (result is CXResult.Failure) {
                // onAdLoadFailed only forwards to onFailure, so load errors are recorded and
                // tracked here, once per failed load.
                recordError(result.error)
                adLifecycleTracker.trackLoadError(result.error)
            }
        }

    /**
     * Stored before display so listener callbacks fired during the show build lifecycle data with
     * these values.
     */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData

        runMediatorShow(destroyed::get, { mediator.showThreadRequirement }) {
            mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
        }.let { result ->
            if (result is CXResult.Failure) {
                recordError(result.error)
                // If nothing has loaded, for example show() before load(), the tracker gets data
                // with only placement and custom data and the rest null.
                val data = (loadedData?.copy(placement = placement, customData = customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null))
                adLifecycleTracker.trackDisplayError(result.error, data)
                // The error event carries the loaded ad tagged with this placement. When no ad
                // loaded, it carries an UnloadedErrorCloudXAd for the rewarded format instead.
                val ad = loadedAd?.withPlacement(placement)
                    ?: UnloadedErrorCloudXAd(CloudXAdFormat.REWARDED, cloudXAdUnitId, placement)
                emitEvent(RewardedWrapperEvent.Error(ad, result.error))
            }
        }
    }

    override fun isAdReady(): Boolean =
        readMediatorReadiness(logger, destroyed::get) { mediator.isAdReady() }

    /**
     * Clearing the listener is passed as its own step next to mediator.destroy(), so the mediator
     * no longer holds this wrapper's listener.
     */
    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroy = { mediator.destroy() },
        )
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) = object : CloudXRewardedMediatorListener {

        // -- Load -------------------------------------------------------------------------------

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // loadedData and loadedAd are set before onSuccess, so show() can use them once load()
            // returns.
            val cloudXAd = adInfo.toCloudXAd(cloudXAdUnitId)
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = cloudXAd
            // Emit Load before resuming the loading coroutine.
            emitEvent(RewardedWrapperEvent.Load(cloudXAd))
            onSuccess(cloudXAd)
        }

        // Neither records nor tracks the error; load() does that after the failure result comes
        // back.
        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            onFailure(error)
        }

        // -- Show -------------------------------------------------------------------------------

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        // Uses the callback's own adInfo rather than loadedAd, unlike the failure path in show().
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
        }

        // -- Interactions -----------------------------------------------------------------------

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // The tracker is called before the event is emitted, so tracking still happens if
            // emitEvent drops the event.
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onUserRewarded(
            adInfo: CloudXMediatorAdInfo,
            reward: CloudXReward,
            extras: Bundle,
        ) {
            adLifecycleTracker.trackReward(reward, adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Reward(adInfo.toCloudXAd(cloudXAdUnitId), reward))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        // Revenue is only emitted as an event; the tracker is not called here.
        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun emitEvent(event: RewardedWrapperEvent) {
        // tryEmit never suspends. False means the buffer is full, and then the event is logged by
        // class name and dropped.
        val sent = _event.tryEmit(event)
        if (!sent) logger.e("Failed to emit event: ${event::class.java.simpleName}")
    }
}
