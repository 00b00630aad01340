/*
 * Renders an MRAID interstitial from ad markup inside a web view that is shown in a fullscreen
 * activity, and reports its lifecycle to the listener. load() first subscribes to click and
 * unrecoverable-error flows, then fetches the advertising ID, forces creation of the manager and
 * viewability tracker, loads the HTML and reports success or failure. show() reports show and
 * impression, starts the activity, and reports completion and hide once that call returns or
 * throws. All work runs on one main-thread scope, which destroy() cancels before tearing down the
 * tracker, manager and web view.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class MraidFullscreenAdImpl(
    private val context: Context,
    private val adm: String,
    override var listener: FullscreenAd.Listener?,
    private val advertisingIdProvider: AdvertisingIdProvider,
) : FullscreenAd<FullscreenAd.Listener> {

    /**
     * Shared by every coroutine and flow collector here, so cancelling it stops pending loads and
     * event forwarding together.
     */
    private val scope = ThreadUtils.createMainScope("MraidFullscreenAd")

    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context)
    private val mraidWebView by lazy {
        MraidWebView(
            context = context,
            placementType = MraidPlacementType.INTERSTITIAL,
            externalLinkHandler = externalLinkHandler,
            telemetry = NoopRendererTelemetry,
        )
    }
    private val mraidManager by lazy {
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = externalLinkHandler,
            mraidManagerListener = createFullscreenMraidManagerListener(),
            mraidPlacementType = MraidPlacementType.INTERSTITIAL,
            telemetry = NoopRendererTelemetry,
        )
    }

    /**
     * Forwards viewability and exposure changes into the MRAID manager. Its collectors start only
     * when the property is first read, which load() forces.
     */
    private val visibilityTracker: ViewabilityTracker by lazy {
        createViewabilityTracker(mraidWebView, scope).also {
            it.isViewable.onEach { v -> mraidManager.updateViewability(v) }.launchIn(scope)
            it.exposure.onEach { e -> mraidManager.updateExposure(e) }.launchIn(scope)
        }
    }

    /**
     * Set once show() runs; onError() uses it to report a show error instead of a load error.
     */
    private var showCalled = false

    override fun load() {
        mraidWebView.clickthroughEvent
            .onEach {
                listener?.onClick()
            }
            .launchIn(scope)

        scope.launch {
            // Suspends until the web view first reports an unrecoverable error, so onError() runs
            // at most once per load() call.
            mraidWebView.hasUnrecoverableError.first { it }
            onError()
        }

        scope.launch {
            val advertisingData = advertisingIdProvider.getAdvertisingId()
            val adId = advertisingData.advertisingId
            val userLAT = advertisingData.isLimitAdTrackingEnabled

            // Force lazy initialization before loading the content.
            mraidManager
            visibilityTracker
            val mraidWebViewRemoveWhenResult = mraidWebView.loadHtml(adm, adId, userLAT)

            when (mraidWebViewRemoveWhenResult) {
                is CXResult.Success -> listener?.onLoad()
                is CXResult.Failure -> listener?.onLoadError()
            }
        }
    }

    override fun show() {

        scope.launch {
            showCalled = true

            listener?.apply {
                onShow()
                onImpression()
            }

            // The finally block still delivers onComplete and onHide when the activity call
            // throws.
            try {
                MraidAdActivity.show(context, mraidWebView)

            } finally {
                listener?.apply {
                    onComplete()
                    onHide()
                }
            }

        }

    }

    private fun onError() {
        if (showCalled) {
            listener?.onShowError()
        } else {
            listener?.onLoadError()
        }
    }

    override fun destroy() {
        // The scope is cancelled first so no collector forwards events into components that are
        // being torn down.
        scope.cancel()
        visibilityTracker.destroy()
        mraidManager.cleanup()
        mraidWebView.destroy()
    }

    private fun createFullscreenMraidManagerListener(): MraidManagerListener =
        object : MraidManagerListener {
            override fun onMraidClose() {
                // A close requested by the creative dismisses the fullscreen activity.
                MraidAdActivity.dismissCurrent()
            }

            override fun onMraidReady() {
            }

            override fun onMraidContentError(mediaType: String, src: String, error: String) {
            }

            override fun onMraidOpenUrl(url: String) {
                // Opening a URL is reported as a click, separately from the clickthrough flow
                // collected in load().
                listener?.onClick()
            }
        }
}
