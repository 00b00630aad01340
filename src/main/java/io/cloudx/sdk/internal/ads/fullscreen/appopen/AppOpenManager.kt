/*
 * Implements the public App Open ad by handing every call to one FullscreenAdManager. That manager
 * is built over the given loader with the APP_OPEN format. Events from AppOpenWrapper are
 * translated into generic fullscreen events. Listener assignments are pushed to the manager as
 * they happen, so load, readiness, show and destroy all run through that single instance.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * App Open ad whose loading and showing are delegated to the shared [FullscreenAdManager].
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillTtlMs: Long = 240_000L,
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXAppOpenAd {
    // Built once per instance. eventTransform maps each of the six listed AppOpenWrapperEvent
    // kinds onto the matching FullscreenAdEvent, keeping the ad and, for errors, the error. It
    // yields null for any other subtype. The preloadConfig default takes fillTtlMs as its last
    // argument, so a caller-supplied TTL also reaches that default.
    val fullscreenAdManager = FullscreenAdManager<AppOpenWrapper, AppOpenWrapperEvent>(
        tag = "AppOpenManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.APP_OPEN,
        adLoader = adLoader,
        eventTransform = { event ->
            when (event) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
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

    // The setter forwards each assignment, null included, so the manager always holds the latest
    // listener; reading returns the stored field.
    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    // Same forwarding as listener, applied to revenue callbacks.
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    // placement and customData may be null and are passed on unchanged.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
