/*
 * Adapts a fullscreen HTML/MRAID ad to the interstitial adapter contract. Load, show, readiness
 * and destroy are passed to a FullscreenBidAdapterDelegate, and the fullscreen ad's callbacks are
 * turned into interstitial listener calls. The delegate holds the loaded and terminal-delivery
 * state. The listener built here updates that state on load, load error, show error and hide
 * before it tells the app, so isAdReady already agrees with each callback the app receives.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry

import kotlin.time.Duration

/**
 * Interstitial bid adapter for HTML / MRAID creatives, backed by [MraidFullscreenAd].
 */
internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    private val listener: CloudXInterstitialAdapterListener,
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
            isRewarded = false,
        )
    },
) : CloudXInterstitialAdapter() {

    // Constructor parameters are out of reach inside member functions, so the telemetry is kept
    // here for the listener's present-failure metric.
    private val rendererTelemetry: RendererTelemetry = telemetry

    // Built at construction, so the fullscreen ad gets its listener before any load.
    private val delegate: FullscreenBidAdapterDelegate =
        FullscreenBidAdapterDelegate(
            rendererTelemetry = rendererTelemetry,
            fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
            leakMetricName = "fullscreen_interstitial_leak",
            ttl = ttl,
            timeProviderService = timeProviderService,
        )

    // Every terminal callback marks the delegate as delivered before the listener is told.
    private fun createFullscreenAdListener() =
        object : FullscreenAd.Listener {
            // Marks the ad loaded before notifying, so isAdReady is already true inside
            // onAdLoaded.
            override fun onLoad() {
                delegate.markTerminalDelivered()
                delegate.markAdLoaded()
                listener.onAdLoaded()
            }

            // Clears the loaded state before reporting, so a failed load never reads as ready.
            override fun onLoadError() {
                // The callback carries no reason, so every load failure reaches the app as
                // ADAPTER_INTERNAL_ERROR.
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            // Display, impression and click are forwarded without touching the delegate's state,
            // so the ad stays marked loaded until hide or a show error.
            override fun onShow() {
                listener.onAdDisplayed()
            }

            // Tracks telemetry first, then clears the ready state so show cannot be retried on
            // this ad.
            override fun onShowError() {
                rendererTelemetry.track("fullscreen_interstitial_present_failed")
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                // The app sees the same internal error code as for a failed load, so the two cases
                // differ only in the present-failure metric.
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onImpression() {
                listener.onAdImpression()
            }

            // Intentionally empty.
            override fun onComplete() {
                // Completion is not forwarded to the adapter listener.
            }

            override fun onClick() {
                listener.onAdClicked()
            }

            // Hiding ends the ad's life: after this, isAdReady is false until another load.
            override fun onHide() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdHidden()
            }
        }

    override fun load(params: CloudXAdapterLoadParams) {
        // The delegate starts the fullscreen ad's load; the outcome comes back through onLoad or
        // onLoadError above.
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null code means the delegate refused to show; it is reported as an ad error.
        delegate.show()?.let { errorCode ->
            listener.onAdError(errorCode.toCloudXError())
        }
    }

    // Reflects the delegate's loaded flag, which the listener sets in onLoad and clears in
    // onLoadError, onShowError and onHide.
    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() {
        // All teardown is left to the delegate; this adapter holds nothing else that needs
        // releasing.
        delegate.destroy()
    }
}
