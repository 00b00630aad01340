/*
 * Wraps a network rewarded-ad adapter so callers get a suspending load, a show call and one shared
 * event stream. The adapter is built with a listener whose callbacks record tracking through the
 * lifecycle tracker and republish each callback as a RewardedWrapperEvent on a buffered flow. load
 * subscribes to that flow and waits for the first Load or Error event. show stores placement and
 * custom data, which later callbacks read for tracking and for the ad snapshot. Extra info from
 * the load callback is kept and merged into the extra info of later callbacks.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter
) : RewardedWrapper {

    private var placement: String? = null
    private var customData: String? = null

    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")
    private val logger = CXLogger.forAdUnit("RewardedAdapterWrapper", ad.adUnitId)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * With replay 0, an event emitted while nobody collects is dropped. The 64-slot buffer lets
     * tryEmit return at once while a collector lags, and emitEvent logs any event that finds the
     * buffer full.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(
        replay = 0, extraBufferCapacity = 64
    )
    override val event: SharedFlow<RewardedWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Marked volatile because the load callback writes it and later callbacks read it, possibly
     * from different threads.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    override val viewContext: Context?
        get() = null

    /**
     * Kotlin initializes properties in declaration order, so this runs after the flows and
     * loadExtraInfo exist. A callback fired during adapter construction therefore finds them set.
     */
    private val rewardedAdapter: CloudXRewardedAdapter = createRewardedAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val isTransferable: Boolean
        get() = transferable

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Subscribe before starting the load so the result event can't be missed.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // first returns the first matching event and ends the collection. Show, Click and
            // other events arriving earlier are skipped.
            event.first { it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error }
        }

        dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
            rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // If destroy cancels the scope while the load is pending, await throws
        // CancellationException instead of returning a result.
        return evtJob.await().let {
            // The else branch cannot match, because the filter above admits only Load and Error.
            when (it) {
                is RewardedWrapperEvent.Error -> it.error.toFailure()
                is RewardedWrapperEvent.Load -> it.ad.toSuccess()
                else -> error("Unexpected rewarded load event: $it")
            }
        }
    }

    /**
     * Both values are stored before the adapter is asked to show, so impression, reward and click
     * tracking during display sees them. A later show overwrites them.
     */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData

        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = rewardedAdapter.isAdReady()

    override fun destroy() {
        // getAndSet lets only the first call proceed, so the adapter is destroyed once even if
        // destroy is called repeatedly or concurrently.
        if (destroyed.getAndSet(true)) return
        scope.cancel()
        rewardedAdapter.destroy()
    }

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    /**
     * placement is null until show runs. For example, the Load event carries the ad with a null
     * placement.
     */
    private fun currentAd(): CloudXAd = ad.withPlacement(placement)

    private fun emitEvent(event: RewardedWrapperEvent) {
        val emitted = _event.tryEmit(event)
        if (!emitted) {
            logger.e("Failed to emit event: ${event.javaClass.simpleName}")
        }
    }

    private fun createAdapterListener(): CloudXRewardedAdapterListener {
        return object : CloudXRewardedAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(RewardedWrapperEvent.Load(currentAd()))
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Show(currentAd()))
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // Each tracking call receives loadExtraInfo merged with this event's extra info.
                adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Impression(currentAd()))
                // A single impression callback produces two events, Impression and then
                // RevenuePaid, for the same ad snapshot.
                emitEvent(RewardedWrapperEvent.RevenuePaid(currentAd()))
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                adLifecycleTracker.trackReward(reward, placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Reward(currentAd(), reward))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Hide(currentAd()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Click(currentAd()))
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                emitEvent(RewardedWrapperEvent.Error(currentAd(), error))
                // The error is tracked and emitted before it is stored here. A pending load
                // resumes from the emitted Error event, not from this state flow.
                _lastErrorEvent.value = error
            }
        }
    }
}
