/*
 * Implements the public rewarded-ad API by handing load, readiness, show, extra parameters and
 * teardown to a FullscreenAdManager set up for the rewarded format. The only rewarded-specific
 * logic is the event transform. It maps wrapper events onto generic fullscreen events, but hands
 * reward events straight to the current listener and keeps them out of the generic stream. The
 * listener setters store each value locally and push it into the manager, so the transform and the
 * manager see the same listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Tuning parameters pass unchanged into the manager; the default PreloadConfig takes fillTtlMs as
 * its last argument, so a custom TTL also reaches the default preload settings.
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    // TTL for queued fills.
    fillTtlMs: Long = 240_000L,
    // Caller-built multi-source notifier; defaults to a no-op.
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    // Bounded cold-load parallelism.
    maxConcurrentLoads: Int = 0,
    // Cache (preload) configuration.
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXRewardedAd {

    // The transform reads the listener property when each event arrives, so a listener set after
    // construction still gets rewards; with a null listener the safe call drops the reward
    // silently.
    val fullscreenAdManager = FullscreenAdManager<RewardedWrapper, RewardedWrapperEvent>(
        tag = "RewardedManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        eventTransform = { event ->
            when (event) {
                is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is RewardedWrapperEvent.Reward -> {
                    // Handle reward directly - no mapping needed
                    listener?.onUserRewarded(event.ad, event.reward)
                    null // Don't forward reward events
                }

                is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
                else -> null
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillTtlMs = fillTtlMs,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
    )

    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            // The manager gets the same object that receives onUserRewarded, and null clears it.
            fullscreenAdManager.setListener(value)
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            // Mirrors the value into the manager so revenue callbacks go to this listener, and
            // null clears it there too.
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    // Readiness is decided entirely by the manager's own state.
    override fun isAdReady(): Boolean {
        return fullscreenAdManager.isAdReady()
    }

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    // Placement and customData may be null and are forwarded untouched.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    // Teardown is left to the manager; the listener fields here keep their values.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }

}
