/*
 * Wraps a network rewarded adapter so callers can load and show it through suspend and flow APIs.
 * The adapter is built once with a listener whose callbacks launch on a main-thread scope and emit
 * events into a shared flow, and errors are also kept in a state flow. load() subscribes to that
 * flow before starting the adapter's load, then waits for the first Load or Error. show() records
 * placement and custom data, which later impression, reward and click callbacks pass to the
 * lifecycle tracker. After destroy() cancels the scope, callbacks still call the tracker but emit
 * no events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class RewardedAdapterDelegateImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val trackPlacementAndCustomData: (placement: String?, customData: String?) -> Unit,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedAdapterDelegate {

    /**
     * Set only by show(), so it stays null until then and any tracking before a show carries a
     * null placement.
     */
    override var placement: String? = null
        private set

    override val adFormat: CloudXAdFormat = CloudXAdFormat.REWARDED

    private var customData: String? = null

    private val scope = ThreadUtils.createMainScope("RewardedAdapterDelegate")

    /**
     * There is no replay or buffer, so an event emitted while nothing collects is dropped, and
     * emit suspends until every current subscriber has taken it.
     */
    private val _event = MutableSharedFlow<RewardedAdapterDelegateEvent>()
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedAdapterDelegateEvent> = _event

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Declared after the scope and flows, so a callback fired while the adapter is being created
     * finds them already initialized.
     */
    private val rewardedAdapter: CloudXRewardedAdapter =
        createRewardedAdapter(createAdapterListener())

    override suspend fun load(): Boolean {

        // Subscribe before loading so the resulting event is not missed.
        val evtJob = scope.async {
            // Collection stops at the first match, and other events emitted meanwhile are skipped.
            // If neither Load nor Error ever arrives, load() stays suspended.
            event.first {
                it is RewardedAdapterDelegateEvent.Load || it is RewardedAdapterDelegateEvent.Error
            }
        }

        rewardedAdapter.load(
            AdapterParamsFactory.createLoadParams()
        )

        // Returns true only for Load. An Error event yields false.
        return evtJob.await() is RewardedAdapterDelegateEvent.Load
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {

        // Set before the adapter's show, so callbacks triggered by it tag the right placement and
        // custom data.
        this.placement = placement
        this.customData = customData

        // Track placement and customData
        trackPlacementAndCustomData(placement, customData)

        rewardedAdapter.show(
            AdapterParamsFactory.createShowParams(activity)
        )
    }

    override val isAdReady: Boolean
        get() = rewardedAdapter.isAdReady()

    override fun destroy() {
        // Cancelling first means callbacks fired during the adapter's destroy no longer emit
        // events, and a load() still awaiting its job gets a CancellationException.
        scope.cancel()

        rewardedAdapter.destroy()
    }

    private fun createAdapterListener(): CloudXRewardedAdapterListener {
        return object : CloudXRewardedAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Load)
                }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Show)
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // Tracking runs synchronously on the callback's thread, before the event is
                // emitted on the main scope.
                adLifecycleTracker.trackImpression(placement, customData)
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Impression)
                }
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                adLifecycleTracker.trackReward(reward, placement, customData)
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Reward(reward))
                }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Hide)
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData)
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Click)
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Error(error))
                    // Updated only after emit returns, so every subscriber, including a waiting
                    // load(), has already received the Error event.
                    _lastErrorEvent.value = error
                }
            }
        }
    }
}
