/*
 * Adapts a fullscreen HTML/MRAID ad to the rewarded adapter contract. Load, show, readiness and
 * destroy go to a FullscreenBidAdapterDelegate, and the fullscreen ad's callbacks become rewarded
 * listener calls. Before each app callback, the listener updates the delegate's terminal-delivery
 * and loaded flags, so readiness is accurate while the app reacts. Unlike the interstitial path,
 * it builds the ad with isRewarded = true, turns completion into a granted reward and records
 * rewarded metric names.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * Rewarded fullscreen bid adapter for HTML / MRAID creatives, backed by [MraidFullscreenAd].
 */
internal class MraidBidRewarded(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    telemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    timeProviderService: TimeProviderService,
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        MraidFullscreenAd(
            context = context,
            adm = adm,
            mraidWebView = mraidWebView,
            closeButtonDelay = closeButtonDelay,
            listener = engineListener,
            rendererTelemetry = telemetry,
            isRewarded = true,
        )
    },
) : CloudXRewardedAdapter() {

    // Stored as a property because the listener object reports present-failure and reward metrics
    // from a member function, where constructor parameters cannot be reached.
    private val rendererTelemetry: RendererTelemetry = telemetry

    // The listener is created before the delegate exists, but its callbacks only reach the
    // delegate after load, so the reference is initialised by then.
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
    )

    override fun load(params: CloudXAdapterLoadParams) {
        // The outcome arrives through onLoad or onLoadError in the listener below.
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null code from the delegate means show was refused; it is reported as an error
        // instead of any display callback.
        delegate.show()?.let { errorCode ->
            listener.onAdError(errorCode.toCloudXError())
        }
    }

    // Reflects the delegate's loaded flag, which onLoad sets and which onLoadError, onShowError
    // and onHide clear.
    override fun isAdReady(): Boolean = delegate.isAdReady

    override fun destroy() {
        // The delegate owns all teardown; nothing else here needs releasing.
        delegate.destroy()
    }

    private fun createFullscreenAdListener() = object : FullscreenAd.Listener {
        override fun onLoad() {
            // Terminal delivery is marked before the loaded flag and listener call, so the
            // delegate sees the outcome even if the listener throws.
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        override fun onLoadError() {
            // The fullscreen ad gives no reason with a load error, so it always reaches the app as
            // ADAPTER_INTERNAL_ERROR.
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        // Display, impression and click are forwarded without changing any delegate state.
        override fun onShow() {
            listener.onAdDisplayed()
        }

        // A failed present clears the loaded state so isAdReady turns false and the ad cannot be
        // shown again.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            // The same internal error code as a failed load; only the rewarded present-failure
            // metric tells the two apart.
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() {
            listener.onAdImpression()
        }

        // The reward is granted on completion only; the loaded flag stays set until onHide clears
        // it.
        override fun onComplete() {
            // Terminal delivery is recorded without clearing the loaded flag; the reward passed in
            // at construction is then handed to the listener unchanged, after the reward metric.
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            listener.onUserRewarded(reward)
        }

        override fun onClick() {
            // A click changes no delegate state, so it can repeat any number of times while the ad
            // is shown.
            listener.onAdClicked()
        }

        // Hiding always ends the ad's life: it is marked terminal and no longer ready before the
        // app is told.
        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }
}
