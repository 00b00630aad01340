/*
 * Wraps a rewarded ad network adapter so callers get suspending load and show calls plus a stream
 * of events. The adapter is built with a listener whose callbacks do three things: report
 * impressions, clicks, rewards and errors to the lifecycle tracker, keep the load's extra info,
 * and emit wrapper events on a scope from ThreadUtils. load waits on that event stream for the
 * outcome of the adapter's load. show records placement and custom data, which later tracking
 * callbacks attach.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class RewardedAdapterWrapperImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedAdapterWrapper {
    override val adFormat: CloudXAdFormat = CloudXAdFormat.REWARDED

    override val adValues: Map<String, String> = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload,
    )

    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    /**
     * With no replay, only collectors already subscribed when an event is emitted receive it.
     */
    private val _event = MutableSharedFlow<RewardedAdapterWrapperEvent>()
    override val event: SharedFlow<RewardedAdapterWrapperEvent> = _event

    /**
     * Holds the most recent adapter error and is never reset to null here, so it stays set after
     * later successful loads.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Created after scope and flows are initialized, so a listener callback fired during creation
     * finds them ready.
     */
    private val rewardedAdapter = createRewardedAdapter(createAdapterListener())

    override var placement: String? = null
        private set
    private var customData: String? = null

    /**
     * Written in onAdLoaded and read by later callbacks; volatile makes the write visible across
     * threads.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    override suspend fun load(): CXResult<Unit> {
        // Subscribe before loading so the resulting event isn't missed.
        val evtJob = scope.async {
            // Show, Click and other events are skipped; the first Load or Error completes the
            // wait, and cancelling the scope in destroy makes await throw instead.
            event.first { it is RewardedAdapterWrapperEvent.Load || it is RewardedAdapterWrapperEvent.Error }
        }
        dispatchAdapterOperation(
            rewardedAdapter.loadThreadRequirement,
        ) {
            rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        }
        val result = evtJob.await()
        // An Error event becomes a failure carrying the adapter's error; a Load event becomes
        // success.
        return if (result is RewardedAdapterWrapperEvent.Error) result.error.toFailure() else Unit.toSuccess()
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?,
    ) {
        // Set before dispatching show so impression, click and reward callbacks during the show
        // track with these values; they persist until the next show.
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(
            rewardedAdapter.showThreadRequirement,
        ) {
            rewardedAdapter.show(
                AdapterParamsFactory.createShowParams(
                    activity = activity,
                ),
            )
        }
    }

    /**
     * Asks the adapter directly rather than inferring readiness from emitted events.
     */
    override fun isAdReady(): Boolean = rewardedAdapter.isAdReady

    override fun destroy() {
        // After cancel, later callbacks still reach the tracker, but their scope.launch emits no
        // longer run.
        scope.cancel()
        rewardedAdapter.destroy()
    }

    /**
     * Combines the extra info saved at load with the info passed to the current callback, using
     * mergeEventExtraInfo's rules.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener() = object : CloudXRewardedAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            loadExtraInfo = copyExtraInfo(extraInfo)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Load)
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Show)
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // Tracking runs synchronously in the callback, before the event is emitted.
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Impression)
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                // The error is stored before emitting, so a collector reacting to Error already
                // sees it in lastErrorEvent.
                _lastErrorEvent.value = error
                _event.emit(RewardedAdapterWrapperEvent.Error(error))
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Click)
            }
        }

        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            adLifecycleTracker.trackReward(reward, placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Reward(reward))
            }
        }

        // Hide and Displayed only emit events; nothing is sent to the tracker for them.
        override fun onAdHidden(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Hide)
            }
        }
    }
}
