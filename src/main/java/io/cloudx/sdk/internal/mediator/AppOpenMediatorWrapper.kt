/*
 * Adapts an app-open mediator to the AppOpenWrapper contract by turning its listener callbacks
 * into events on a shared flow and keeping the latest error in a state flow. Each load installs a
 * new listener whose success and failure callbacks complete that load, passing an optional price
 * floor. A failed show is reported as an Error event, using the last loaded ad or a placeholder
 * ad. A shared destroyed flag is handed to the run helpers and to destroy, which also clears the
 * listener.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wrapper for CloudXAppOpenMediator.
 * Bridges mediator ad callbacks to [AppOpenWrapper] event flows.
 */
internal class AppOpenMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXAppOpenMediator
) : AppOpenWrapper {

    private val logger: CloudXLogger = CXLogger.forAdUnit("AppOpenMediatorWrapper", cloudXAdUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * This one AtomicBoolean is passed to destroyMediatorOnce and read through destroyed::get by
     * load, show and isAdReady, so they all see the same state.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * With replay 0, late collectors miss earlier events. The buffer of 64 lets tryEmit queue that
     * many undelivered events for slow collectors before emitEvent drops one.
     */
    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    override val event: SharedFlow<AppOpenWrapperEvent> = _event

    /**
     * Holds the most recent load, display or show failure. Nothing in this class resets it to
     * null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Written by the listener and read by show, which may run on other threads. It is set only on
     * a successful load and keeps that ad through later failures.
     */
    @Volatile
    private var loadedAd: CloudXAd? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<out CloudXAd> =
        runMediatorLoad(destroyed::get, mediator::loadThreadRequirement) { onSuccess, onFailure ->
            mediator.listener = createMediatorListener(onSuccess, onFailure)
            // A null floor stays null; a floor of 0.5 becomes CloudXMediatorFloor(0.5).
            val floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it) }
            mediator.load(MediatorParamsFactory.createLoadParams(floor))
        }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        val result = runMediatorShow(destroyed::get, mediator::showThreadRequirement) {
            mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
        }

        when (result) {
            is CXResult.Success -> Unit
            is CXResult.Failure -> {
                // A show failure is recorded and also emitted, so collectors see it the same way
                // as a display failure from the listener.
                recordError(result.error)
                // Uses this call's placement. If no load has succeeded, a placeholder ad carrying
                // the unit id and placement is used instead.
                val ad = loadedAd?.withPlacement(placement)
                    ?: UnloadedErrorCloudXAd(
                        CloudXAdFormat.APP_OPEN,
                        cloudXAdUnitId,
                        placement,
                    )
                emitEvent(AppOpenWrapperEvent.Error(ad, result.error))
            }
        }
    }

    override fun isAdReady(): Boolean =
        readMediatorReadiness(logger, destroyed::get) { mediator.isAdReady() }

    override fun destroy() {
        // Clearing the listener and destroying the mediator are handed to the helper, which works
        // from the shared destroyed flag.
        destroyMediatorOnce(destroyed, logger, { mediator.listener = null }) { mediator.destroy() }
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXAppOpenMediatorListener = object : CloudXAppOpenMediatorListener {
        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            val ad = adInfo.toCloudXAd(cloudXAdUnitId)
            // Stored before emitting and completing the load, so a show that follows sees this ad.
            loadedAd = ad
            emitEvent(AppOpenWrapperEvent.Load(ad))
            onSuccess(ad)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            // A load failure is recorded and passed to the load's onFailure, but it is not emitted
            // as an event.
            recordError(error)
            onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            emitEvent(AppOpenWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun emitEvent(event: AppOpenWrapperEvent) {
        // tryEmit never suspends, so callbacks can call it from any thread. It succeeds when there
        // are no collectors, and the event is then simply dropped.
        if (!_event.tryEmit(event)) {
            // tryEmit fails when the buffer is full; the event is not delivered.
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
