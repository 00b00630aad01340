/*
 * Wraps one ad unit in a test harness. `load` picks a path by ad-unit kind: a fullscreen ad
 * created once, a banner/MREC view added to the container, or a reused native loader. Each kind's
 * listener forwards its lifecycle events to the controller. The controller gates both `load` and
 * `show`, and a false answer makes the call do nothing. Fullscreen loads report `awaitsShow =
 * true` so a `show` can follow, while view and native loads report false. `destroy` releases every
 * held ad object and resets the controller, after which `load` builds fresh objects again.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.config.Config

/**
 * Drives the real CloudX ad lifecycle for one test-accessible ad unit.
 */
internal class DebuggerTestAdDriver(
    private val context: Context,
    val adUnit: Config.AdUnit,
    private val adViewContainer: ViewGroup,
    val controller: DebuggerTestAdController,
    private val adViewFactory: (Context, String, AdType.AdView) -> CloudXAdView = { ctx, id, type ->
        CXAdView(ctx, id, type)
    },
) {
    // True only for the three fullscreen kinds, which are the only ones `show` can act on, because
    // only `fullscreen()` ever sets `fullscreenAd`.
    val isShowable: Boolean =
        adUnit is Config.AdUnit.Interstitial || adUnit is Config.AdUnit.AppOpen || adUnit is Config.AdUnit.Rewarded
    // Every kind except Native counts as renderable, including the fullscreen kinds.
    val isRenderable: Boolean = adUnit !is Config.AdUnit.Native

    // Created by `fullscreen()` on the first load and reused by later loads until `destroy` clears
    // it.
    private var fullscreenAd: CloudXFullscreenAd<*>? = null
    private var adView: CloudXAdView? = null
    private var nativeLoader: CloudXNativeAdLoader? = null

    /** Latest native ad; released via [CloudXNativeAdLoader.destroy] before the next load. */
    private var nativeAd: CloudXAd? = null

    fun load() {
        // A false answer from the controller drops the request before any ad object is created or
        // touched.
        if (!controller.onLoadRequested()) return
        when (val unit = adUnit) {
            is Config.AdUnit.Interstitial,
            is Config.AdUnit.AppOpen,
            is Config.AdUnit.Rewarded,
            -> fullscreen().load()

            is Config.AdUnit.AdView -> loadAdView(unit)
            is Config.AdUnit.Native -> loadNative()
        }
    }

    fun show(activity: Activity) {
        // A `show` for a non-fullscreen unit, or one made before any fullscreen load, returns
        // without consulting the controller.
        val ad = fullscreenAd ?: return

        if (!controller.onShowRequested()) return

        ad.show(activity)
    }

    fun destroy() {
        fullscreenAd?.destroy()
        fullscreenAd = null

        destroyAdView()

        nativeLoader?.destroy()
        nativeLoader = null
        // Only the loader-wide `destroy()` above releases native resources here; the single ad
        // reference is just dropped.
        nativeAd = null

        // Called last, after all ad objects are released, so no listener holds references to
        // released ads when the controller state is cleared.
        controller.reset()
    }

    // region Fullscreen

    private fun fullscreen(): CloudXFullscreenAd<*> {
        // Reusing the cached ad keeps one ad object per driver and attaches the listener only
        // once.
        fullscreenAd?.let { return it }

        // The `else` branch throws `IllegalStateException`, but `load` only calls this for the
        // three fullscreen kinds.
        val ad: CloudXFullscreenAd<*> = when (val unit = adUnit) {
            is Config.AdUnit.Interstitial -> CXInterstitialAd(unit.id).also {
                it.listener = fullscreenListener
            }

            is Config.AdUnit.AppOpen -> CXAppOpenAd(unit.id).also {
                it.listener = fullscreenListener
            }

            is Config.AdUnit.Rewarded -> CXRewardedAd(unit.id).also {
                it.listener = fullscreenListener
            }

            else -> error("Not a fullscreen ad unit: ${adUnit.id}")
        }
        fullscreenAd = ad
        return ad
    }

    // One object implements all three fullscreen listener interfaces, so whichever ad class is
    // built shares the same forwarding to the controller.
    private val fullscreenListener = object :
        CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {

        override fun onAdLoaded(cloudXAd: CloudXAd) {
            // `awaitsShow = true` tells the controller a separate show step still remains after
            // this load.
            controller.onLoaded(ad = cloudXAd, awaitsShow = true)
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            controller.onLoadFailed(cloudXError)
        }

        override fun onAdClicked(cloudXAd: CloudXAd) {
            controller.onClicked()
        }

        override fun onAdDisplayed(cloudXAd: CloudXAd) {
            controller.onDisplayed()
        }

        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
            controller.onDisplayFailed(cloudXError)
        }

        override fun onAdHidden(cloudXAd: CloudXAd) {
            controller.onHidden()
        }

        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) {
            controller.onRewarded(reward)
        }
    }

    // endregion

    // region AdView (banner / MREC)

    private fun loadAdView(adUnit: Config.AdUnit.AdView) {
        // Any previous view is destroyed before a new one is created.
        destroyAdView()

        // Only the MREC subtype gets the MREC size; every other AdView unit is treated as a
        // Banner.
        val adType = if (adUnit is Config.AdUnit.AdView.MREC) {
            AdType.AdView.MREC
        } else {
            AdType.AdView.Banner
        }

        val view = adViewFactory(context, adUnit.id, adType).also {
            it.setListener(adViewListener)
        }

        adView = view

        // The ad size is in dp and is converted to pixels. For example, at density 2.0 a width of
        // 320 becomes 640 px and the 16 dp margin becomes 32 px.
        val density = context.resources.displayMetrics.density
        val params = FrameLayout.LayoutParams(
            (adType.size.w * density).toInt(),
            (adType.size.h * density).toInt(),
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            val verticalMargin = (16 * density).toInt()
            setMargins(0, verticalMargin, 0, verticalMargin)
        }

        // `FrameLayout.LayoutParams` keep the view horizontally centred with vertical margins;
        // `loadAdView` calls `destroyAdView` first, so the container holds at most one view from
        // this driver.
        adViewContainer.addView(view, params)

        if (adUnit.autoRefreshDisabled) {
            view.load()
        } else {
            view.stopAutoRefresh()
        }
    }

    private fun destroyAdView() {
        adView?.let {
            // Destroy before detaching.
            it.destroy()
            adViewContainer.removeView(it)
        }
        // Cleared even when no view was held, so the method can be called repeatedly.
        adView = null
    }

    private val adViewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) {
            // Banner/MREC loads report that no separate show step is pending.
            controller.onLoaded(ad = cloudXAd, awaitsShow = false)
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            controller.onLoadFailed(cloudXError)
        }

        override fun onAdClicked(cloudXAd: CloudXAd) {
            controller.onClicked()
        }

        override fun onAdExpanded(cloudXAd: CloudXAd) {
            controller.onExpanded()
        }

        override fun onAdCollapsed(cloudXAd: CloudXAd) {
            controller.onCollapsed()
        }
    }

    // endregion

    // region Native

    private fun loadNative() {
        // The loader is created on the first native load and reused afterwards, so the listener is
        // attached only once.
        val loader = nativeLoader ?: CXNativeAdLoader(adUnit.id).also {
            it.nativeAdListener = nativeListener
            nativeLoader = it
        }
        // A fresh load supersedes (and must release) the previous ad.
        nativeAd?.let { loader.destroy(it) }
        nativeAd = null

        loader.loadAd()
    }

    private val nativeListener = object : CloudXNativeAdListener {
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
            // Kept so the next `loadNative` can release this ad through the loader.
            nativeAd = ad
            controller.onLoaded(ad = ad, awaitsShow = false)
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
            controller.onLoadFailed(error)
        }

        override fun onNativeAdClicked(ad: CloudXAd) {
            controller.onClicked()
        }

        override fun onNativeAdExpired(ad: CloudXAd) {
            controller.onExpired()
        }

        override fun onNativeAdClosed(ad: CloudXAd) {
            // A native close is reported to the controller as the same hidden event used for
            // fullscreen dismissal.
            controller.onHidden()
        }
    }

    // endregion
}
