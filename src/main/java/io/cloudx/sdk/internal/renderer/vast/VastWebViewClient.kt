/*
 * Drives the WebView that plays a VAST ad. Every resource request goes through the media request
 * handler. Top-level navigations are either handed to an external-open callback or denied. WebView
 * lifecycle callbacks become three StateFlows (page loaded, unrecoverable error, last error) plus
 * telemetry. Call markPageLoadStarted before a load so paint and load durations can be reported,
 * each at most once per start. Main-frame failures and a lost render process set the unrecoverable
 * flag, while subresource failures only produce telemetry.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * destroyUnusableWebView is invoked only from onRenderProcessGone. timeProvider supplies uptime
 * for the paint and load durations and can be replaced, for example by tests.
 */
@Suppress("DEPRECATION")
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    private companion object {
        // HTTP 416 Range Not Satisfiable: the answer to a media range probe, not a failed load.
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }

    /**
     * Only ever set to true, by onPageFinished; nothing in this class resets it, so it stays true
     * across later loads.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    /**
     * Becomes true on a main-frame load error or render process loss, and nothing in this class
     * clears it.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Holds the most recent main-frame or render-process error; a later error overwrites an
     * earlier one.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * Null means timing is off, and both report methods then return without tracking anything.
     */
    private var pageLoadStartMs: Long? = null
    /**
     * These two flags give one report per metric per markPageLoadStarted call, even when a
     * callback fires more than once.
     */
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Resets both flags, so calling this again before a second load lets that load report fresh
     * durations.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /**
     * Leaves the flags alone; any report still pending is dropped because the start time is gone.
     */
    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    // Every resource request goes to the VAST media request handler, which answers cached-media
    // URLs and returns null (normal loading) for the rest.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        mediaRequestHandler.handle(request)

    // Inert BY DEFAULT: a main-frame navigation goes through only when (a) an end-card
    // navigation handler is set, (b) RendererClickUrlPolicy maps the URL to an external URL,
    // and (c) RendererTouchTracker saw a user touch. Allowed navigations are handed to the
    // handler; the WebView itself never navigates.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations keep flowing — only top-level navigations are gated.
        if (!request.isForMainFrame()) return false

        // Copied to a local because the handler is a mutable property; this allows the null smart
        // cast and uses one value for the whole check.
        val handler = endCardNavigationHandler
        if (handler == null) {
            // Fail closed: no end-card handler wired means no navigation is allowed.
            denyNavigation(reason = "disallowed_scheme", clickBlocked = false)
            return true
        }

        // A null result means the URL's form is rejected by the policy; the WebView is told the
        // navigation is handled, so nothing loads.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(request.url.toString())
        if (externalUrl == null) {
            denyNavigation(reason = "disallowed_scheme", clickBlocked = true)
            return true
        }
        if (!touchTracker.wasTouched()) {
            // A navigation without a user touch is denied.
            denyNavigation(reason = "user_activation_required", clickBlocked = true)
            return true
        }
        // The handler reports success itself. The last touch time is passed so the handler can
        // judge how recent the gesture was.
        val navigated = handler.invoke(externalUrl, touchTracker.lastTouchAtMs())
        if (!navigated) {
            denyNavigation(reason = "external_open_failed", clickBlocked = true)
        }
        // True even on success, so the WebView stays on the ad page and the URL opens only through
        // the handler.
        return true
    }

    // Null by default — every main-frame navigation is denied until a handler is set.
    var endCardNavigationHandler: ((externalUrl: String, touchAtMs: Long) -> Boolean)? = null

    /**
     * Every denial logs a warning and tracks one navigation-denied event; click-derived denials
     * add a second event with the same reason.
     */
    private fun denyNavigation(reason: String, clickBlocked: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track(
            name = "method_renderer_navigation_denied",
            reason = reason,
        )
        if (clickBlocked) {
            // Denials that stem from a click attempt are also counted as blocked clicks.
            rendererTelemetry.track(
                name = "renderer_click_blocked",
                reason = reason,
            )
        }
    }

    // Deprecated legacy callback: always denied, so legacy paths never escape the gate.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track(
            name = "method_renderer_navigation_denied",
            reason = "legacy_callback",
        )
        return true
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        // The first visible commit stands for first paint; the one-shot flag ignores repeat
        // commits.
        reportHtmlPaint()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Set before timing is reported, so collectors see loaded even if the timing step returned
        // early.
        _isPageLoaded.value = true

        reportHtmlLoad()

        logger.d("onPageFinished")
    }

    @VisibleForTesting
    fun reportHtmlPaint() {
        val startMs = pageLoadStartMs ?: return
        if (htmlPaintReported) {
            return
        }
        htmlPaintReported = true
        // Example: start at 1000 and now 1250 gives 250 ms. coerceAtLeast turns any negative
        // difference into 0.
        val elapsedMs = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0L)
        rendererTelemetry.track(
            name = "renderer_html_paint_ms",
            value = elapsedMs,
        )
    }

    @VisibleForTesting
    fun reportHtmlLoad() {
        // Same guard and once-only logic as reportHtmlPaint, but measured to page finished.
        val startMs = pageLoadStartMs ?: return
        if (htmlLoadReported) {
            return
        }
        htmlLoadReported = true
        val elapsedMs = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0L)
        rendererTelemetry.track(
            name = "renderer_html_load_ms",
            value = elapsedMs,
        )
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // The modern callback keeps the real main-frame flag and the WebView error code.
        handleLoadError(
            description = error.description.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The legacy callback carries no frame info, so it is always treated as a main-frame
        // failure, without an error code.
        handleLoadError(description = description, isMainFrame = true)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Main-frame HTTP status errors are skipped here; only subresource statuses reach
        // telemetry.
        if (request.isForMainFrame) return
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            // Range probe answer, not a broken asset: logged for debugging but not tracked.
            logger.d("VAST media range probe answered $HTTP_RANGE_NOT_SATISFIABLE (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            name = "renderer_media_load_failure",
            errorDomain = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    @RequiresApi(26)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The error is published before the flag, so a collector reacting to the flag already
        // finds lastLoadError set.
        _lastLoadError.value = RendererError.RenderProcessGone(
            rendererName = "VastWebView"
        ).toCloudXError()
        _hasUnrecoverableError.value = true

        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")

        // The unusable WebView is torn down after state is published. Returning true tells Android
        // the app handled the loss, so the app process is not killed.
        destroyUnusableWebView()
        return true
    }

    /**
     * Main-frame failures are surfaced as state and treated as fatal; subresource failures are
     * only logged and tracked under the android.webkit domain, with a null code from the legacy
     * path.
     */
    private fun handleLoadError(description: String, isMainFrame: Boolean, errorCode: Int? = null) {
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "VastWebView",
                description = description,
                failingUrl = "(vast harness)",
                errorCode = errorCode,
            ).toCloudXError()

            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            logger.e("VAST media subresource failed to load: $description")
            rendererTelemetry.track(
                name = "renderer_media_load_failure",
                errorDomain = "android.webkit",
                errorCode = errorCode,
            )
        }
    }
}
