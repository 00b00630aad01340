/*
 * Renders an HTML/MRAID creative inline. load checks the markup size, then fetches the advertising
 * ID and loads the markup into the WebView under one ten-second limit, and hands the visible view
 * to the listener. One coroutine scope owns every collector: viewability and exposure updates
 * forwarded to the MRAID manager from construction, clickthrough events, the impression waiter and
 * the post-load error watcher. The impression is reported when the tracker's qualified-impression
 * flow first emits. A later unrecoverable WebView error cancels that wait and becomes an ad error
 * instead.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Inline (banner / MREC) adapter for HTML / MRAID creatives: loads the markup into an inline
 * [MraidWebView] driven by an [MraidManager], hands the view over on load, reports the qualified
 * impression from the viewability tracker and clicks from navigations and `mraid.open`.
 */
internal class MraidBidBanner(
    context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    private val listener: CloudXAdViewAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            listener = mraidListener,
            placementType = MraidPlacementType.INLINE,
            rendererTelemetry = rendererTelemetry,
        )
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = CreateViewabilityTracker(mraidWebView),
) : CloudXAdViewAdapter() {

    private val logger = CXLogger.forComponent("MraidBidBanner")
    // Every coroutine here runs in this scope; destroy cancels its children first and cancels the
    // scope itself only after teardown has finished.
    private val scope = ThreadUtils.createMainImmediateScope("MraidBidBanner")
    // The manager gets this adapter's own listener, so URL opens requested by the creative come
    // back through ManagerListener as clicks.
    private val mraidManager: MraidManager = createMraidManager(ManagerListener())
    // Built from the scope above, so it must stay declared after it; Kotlin initialises properties
    // in declaration order.
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope)
    // loaded and impressionFired together decide whether destroy records a close before
    // impression.
    private var loaded = false
    private var impressionFired = false
    // Makes destroy run only once and keeps the post-load error watcher from reporting once
    // teardown has begun.
    private var destroyed = false
    // Held so a post-load error can cancel an impression that is still pending.
    private var impressionJob: Job? = null

    init {
        // Viewability and exposure reach the MRAID manager from construction, before load is even
        // called, through updaters built around the manager; both collections end when destroy
        // cancels the scope's children.
        visibilityTracker.isViewable.onEach(ViewabilityUpdater(mraidManager)::invoke).launchIn(scope)
        visibilityTracker.exposure.onEach(ExposureUpdater(mraidManager)::invoke).launchIn(scope)
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Measured in UTF-8 bytes, not characters: markup of 1,000 characters that includes ten
        // '€' signs counts as 990 + 10 × 3 = 1,020 bytes.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        // A rejected size ends load with an internal error before any collector or coroutine is
        // started.
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            return
        }
        // Each clickthrough emission from the WebView becomes one click report.
        mraidWebView.clickthroughEvent.onEach { listener.onAdClicked() }.launchIn(scope)
        scope.launch {
            // The advertising-ID lookup and the HTML load share one 10-second limit; if either is
            // still running when it expires, withTimeoutOrNull cancels it and yields null.
            val result = withTimeoutOrNull(LOAD_TIMEOUT) {
                val adId = advertisingIdProvider.getAdvertisingId()
                mraidWebView.loadHtml(adm, adId.advertisingId, adId.isLimitAdTrackingEnabled)
            }
            // null means the limit expired, Failure passes the WebView's own error to the
            // listener, and Success makes the view visible and hands it over.
            when (result) {
                null -> {
                    rendererTelemetry.track("renderer_load_failed", reason = "loading_indicator_timeout")
                    listener.onAdError(CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError())
                }

                is CXResult.Failure -> {
                    rendererTelemetry.emitRendererFailure(result.error, "renderer_load_failed", "initial_load_failure")
                    listener.onAdError(result.error)
                }

                is CXResult.Success -> {
                    // Set before the view is handed over, so a destroy called from inside
                    // onAdLoaded already counts the ad as loaded.
                    loaded = true
                    rendererTelemetry.track("renderer_creative_size_bytes", value = admBytes.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    mraidWebView.visibility = View.VISIBLE
                    listener.onAdLoaded(mraidWebView)
                    // Impression waiting and error watching start only after onAdLoaded, so
                    // neither can report before the view has been delivered.
                    armImpression()
                    observePostLoadError()
                }
            }
        }
    }

    private fun armImpression() {
        // first() suspends until the qualified-impression flow emits once, so each arm reports at
        // most one impression; cancelling this job drops it.
        impressionJob = scope.launch {
            visibilityTracker.qualifiedImpression.first()
            impressionFired = true
            mraidWebView.fireOmidImpression()
            rendererTelemetry.track("renderer_render_success")
            listener.onAdImpression()
        }
    }

    private fun observePostLoadError() = scope.launch {
        // Waits for the first true from the error flow; false values are skipped.
        mraidWebView.hasUnrecoverableError.first { it }
        // Nothing is reported once destroy has started.
        if (destroyed) return@launch
        // An error that arrives before the impression qualifies cancels the wait, so no impression
        // can follow the error.
        impressionJob?.cancel()
        // The WebView's last recorded load error is used first; a generic unrecoverable-WebView
        // error is built only when none was recorded.
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        rendererTelemetry.emitRendererFailure(error, "renderer_render_failed", "post_load_failure")
        listener.onAdError(error)
    }

    override fun destroy() {
        // Second and later calls return at once.
        if (destroyed) return
        destroyed = true
        // A close before impression is counted only for an ad that loaded and never reached its
        // impression.
        if (loaded && !impressionFired) {
            rendererTelemetry.track("renderer_close_before_impression")
        }
        // Cancelling only the children stops every collector and waiter from reporting, but leaves
        // the scope active so the teardown coroutine below can still be launched in it.
        scope.coroutineContext.cancelChildren()
        // Tracker, manager and WebView are torn down in that order, each one attempted even if an
        // earlier one throws, and the scope is cancelled once this job completes.
        scope.launch {
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    // Of the manager callbacks, only ready (logged) and URL open (reported as a click) do
    // anything.
    private inner class ManagerListener : MraidManagerListener {
        override fun onMraidReady() {
            logger.d("MRAID inline creative ready")
        }

        override fun onMraidOpenUrl(url: String) {
            listener.onAdClicked()
        }

        // Inline placements reject close / unload in MraidManager; nothing reaches here.
        override fun onMraidClose() = Unit

        /**
         * Content errors and orientation properties are ignored for inline placements.
         */
        override fun onMraidContentError(mediaType: String, src: String, error: String) = Unit

        override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) = Unit
    }

    private companion object {
        /**
         * Covers the advertising-ID lookup and the HTML load together.
         */
        val LOAD_TIMEOUT = 10.seconds
    }
}
