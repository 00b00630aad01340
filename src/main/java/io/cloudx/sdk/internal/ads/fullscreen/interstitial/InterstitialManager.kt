/*
 * Interstitial implementation that forwards every call, listener and extra parameter to a generic
 * FullscreenAdManager. Its only interstitial-specific logic is the eventTransform lambda, which
 * turns each InterstitialWrapperEvent into the matching FullscreenAdEvent. All other constructor
 * parameters pass straight through. The default fillTtlMs of 240_000 ms is four minutes. Because
 * the default preloadConfig reads fillTtlMs, a caller passing fillTtlMs = 60_000 without a
 * preloadConfig also gets a preload config built with 60_000.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Interstitial ad whose loading and showing are delegated to the shared [FullscreenAdManager];
 * this class only maps interstitial wrapper events into generic fullscreen events.
 */
internal class InterstitialManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<InterstitialWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillTtlMs: Long = 240_000L,
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXInterstitialAd {

    // Public, so code that holds this class can reach the shared manager directly. The transform
    // returns null for any wrapper event type not listed, and Error is the only case that carries
    // more than the ad.
    val fullscreenAdManager = FullscreenAdManager<InterstitialWrapper, InterstitialWrapperEvent>(
        tag = "InterstitialManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = adLoader,
        eventTransform = { event ->
            when (event) {
                is InterstitialWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is InterstitialWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is InterstitialWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is InterstitialWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is InterstitialWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is InterstitialWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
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

    // Each assignment, including null, is pushed to the shared manager, so this field and the
    // manager stay in step.
    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    // Same pass-through as listener: the field mirrors the value last handed to the shared
    // manager.
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    // No readiness state is kept here; the shared manager supplies the answer on every call.
    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    // Destroys only the shared manager; the listener fields here keep whatever values they last
    // held.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
