/*
 * Handles the MRAID WebView's callbacks. It lets a top-level click open outside the WebView only
 * when the URL passes the click policy and the user recently touched the view. It also reports how
 * long the page took to paint and to load, once each per load, timed from markPageLoadStarted.
 * Main-frame load errors and render-process loss become flow state, which
 * MraidWebViewLoadHtml.invoke waits on after calling markPageLoadStarted and starting the load.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

// Framework WebViewClient that publishes page-load and main-frame error state through StateFlows.

@VisibleForTesting
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService()
) : WebViewClient() {

    /**
     * Only onPageFinished sets this to true, and nothing in this class resets it.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    /**
     * Set by main-frame load errors and by render-process loss, and never cleared here, so one
     * failure holds for the rest of this client's life.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Holds the latest main-frame or render-process error; subresource failures leave it
     * unchanged.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * tryEmit from the WebView callback never suspends; the single extra slot lets one click event
     * wait for a slow collector.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()

    /**
     * Stays null until markPageLoadStarted runs, and while it is null both timing reports do
     * nothing.
     */
    private var pageLoadStartMs: Long? = null
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Must run before each load so that both timings measure from this moment and each can be
     * reported again for the new page.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations are left to the WebView and are not checked here.
        if (!request.isForMainFrame) {
            return false
        }

        val targetUrl = request.url.toString()
        // A null result means the click policy rejected the URL, so the navigation is blocked
        // without asking the touch tracker.
        val externalTargetUrl = RendererClickUrlPolicy.toExternalUrl(targetUrl)
        if (externalTargetUrl == null) {
            logger.w("Blocking renderer navigation with unsupported URL (${targetUrl.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", reason = "disallowed_scheme")
            rendererTelemetry.track("renderer_click_blocked", reason = "disallowed_scheme")
            return true
        }

        // Only a recent user touch may lead to an external open, so script-driven redirects are
        // blocked.
        if (!touchTracker.wasTouched()) {
            logger.w("Blocking renderer navigation without user touch (${targetUrl.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", reason = "user_activation_required")
            rendererTelemetry.track("renderer_click_blocked", reason = "user_activation_required")
            return true
        }

        // Every path that gets this far returns true, so the WebView itself never navigates; the
        // handler's Result decides between click telemetry plus a clickthrough event and an error
        // log.
        val openResult = externalLinkHandler(externalTargetUrl)
        if (openResult.isSuccess) {
            rendererTelemetry.trackWebViewClick(
                url = externalTargetUrl,
                latencyMs = touchTracker.millisSinceLastTouch(),
            )
            _clickthroughEvent.tryEmit(Unit)
        }
        openResult.exceptionOrNull()?.let { error ->
            logger.e("Failed to open external URL (${externalTargetUrl.toLogUrlSummary()})", error)
            rendererTelemetry.track("method_renderer_navigation_denied", reason = "external_open_failed")
        }
        return true
    }

    @Suppress("OverridingDeprecatedMember")
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This callback has no frame information, so every navigation that reaches it is blocked.
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", reason = "legacy_callback")
        return true
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        // The first visible commit counts as the paint time.
        reportHtmlPaint()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished ${url.toLogUrlSummary()}")
    }

    @VisibleForTesting
    fun reportHtmlPaint() {
        // Example: start at 1000 ms and now 1250 ms gives 250; coerceAtLeast(0) keeps a clock
        // oddity from giving a negative value.
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) {
            return
        }
        htmlPaintReported = true
        rendererTelemetry.track(
            name = "renderer_html_paint_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    @VisibleForTesting
    fun reportHtmlLoad() {
        // Uses the same start as the paint report but has its own once-only flag, so the two
        // timings are separate.
        val start = pageLoadStartMs ?: return
        if (htmlLoadReported) {
            return
        }
        htmlLoadReported = true
        rendererTelemetry.track(
            name = "renderer_html_load_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // The modern callback passes the real frame flag and error code.
        handleLoadError(error.description.toString(), request.url.toString(), request.isForMainFrame, error.errorCode)
    }

    @Suppress("OverridingDeprecatedMember")
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        // The legacy callback gives no frame flag, so every error is treated as main-frame and
        // therefore unrecoverable.
        handleLoadError(description, failingUrl, isMainFrame = true)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The error is stored before the flag is raised, so a waiter that sees the flag can read
        // this error.
        _lastLoadError.value = RendererError.RenderProcessGone("MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        // Returning true tells the framework the app has dealt with the lost renderer; the WebView
        // can't be used again, so it is destroyed.
        destroyUnusableWebView()
        return true
    }

    private fun handleLoadError(
        description: String,
        failingUrl: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        if (isMainFrame) {
            // Same order as for render-process loss: the error first, then the flag that wakes the
            // loader.
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "MraidWebView",
                description = description,
                failingUrl = failingUrl,
                errorCode = errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description (${failingUrl.toLogUrlSummary()})")
        } else {
            // A subresource failure sets no flags, so the load still waits for onPageFinished.
            logger.w(
                "Optional creative subresource failed to load, but the ad can usually still render: " +
                    "$description (${failingUrl.toLogUrlSummary()})",
            )
            rendererTelemetry.track(
                name = "renderer_subresource_failure",
                errorCode = errorCode,
                errorDomain = "android.webkit",
            )
        }
    }
}
