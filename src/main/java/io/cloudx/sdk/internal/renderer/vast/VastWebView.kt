package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * `WebView` for VAST ads: hosts the local playback harness and the creative end card.
 *
 * Cached media is served under
 * `https://appassets.androidplatform.net/cloudx-vast/<name>` from the app's
 * `cloudx_vast` cache directory.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val isFullscreen: Boolean = true,
) : BaseWebView(context) {

    /**
     * Fullscreen ads wait 3000 ms before the OMID flush and inline ads wait 1000 ms.
     */
    override val omidFlushDelayMs: Long = if (isFullscreen) 3000L else 1000L

    private val logger = CXLogger.forComponent("VastWebView")

    private val touchTracker = RendererTouchTracker(timeProvider)

    private val webViewClientImpl =
        VastWebViewClient(
            logger,
            VastMediaRequestHandler(File(context.cacheDir, "cloudx_vast")),
            ::destroy,
            rendererTelemetry,
            touchTracker,
            timeProvider,
        )

    private var isDestroyed = false

    init {
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        settings.apply {
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true

            // Security: no file/content access beyond the asset loader
            allowFileAccess = false
            allowContentAccess = false

            // Auto-play without a user gesture
            mediaPlaybackRequiresUserGesture = false
        }

        setBackgroundColor(Color.BLACK)

        installRendererTouchTracking(touchTracker)
        webViewClient = webViewClientImpl

        // The view starts hidden. Showing it is left to whoever hosts it.
        visibility = View.GONE
    }

    /** Delegates to [VastWebViewClient.isPageLoaded]. */
    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded

    /** Delegates to [VastWebViewClient.hasUnrecoverableError]. */
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError

    /** Delegates to [VastWebViewClient.lastLoadError]. */
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

    /**
     * Replaces the end-card navigation handler; `null` clears it.
     *
     * A non-null handler also resets the touch tracker.
     */
    fun setEndCardNavigationHandler(handler: ((String, Long) -> Boolean)?) {
        // A new handler starts from an empty touch history, so touches made before it was set
        // can't count toward end-card navigation.
        if (handler != null) touchTracker.reset()
        webViewClientImpl.endCardNavigationHandler = handler
    }

    /**
     * Whether this WebView can deliver postMessage events from the creative.
     * @see [WebViewFeature.isFeatureSupported] with [WebViewFeature.WEB_MESSAGE_LISTENER]
     */
    fun isBridgeSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * Forwards main-frame web messages from the creative to [bridge].
     *
     * @return False if [isBridgeSupported] is false; if this returns true, the `bridge` is connected.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: VastBridge): Boolean {
        // Without WEB_MESSAGE_LISTENER no listener is added and the caller gets false. Playback
        // events then never reach the SDK.
        if (!isBridgeSupported()) {
            logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
            return false
        }

        WebViewCompat.addWebMessageListener(
            /*webView =*/ this,
            /*jsObjectName =*/ "CloudXVASTBridge",
            /*allowedOriginRules =*/ setOf("https://appassets.androidplatform.net"),
            /*listener =*/ WebViewCompat.WebMessageListener { _, message, _, isMainFrame, _ ->
                // Extra check, to not trust anything from subframes.
                if (!isMainFrame) {
                    logger.w("Ignoring VAST bridge message from subframe")
                    return@WebMessageListener
                }
                // Messages with null data are dropped, so the bridge only receives string
                // payloads.
                message.data?.let { bridge.postMessage(it) }
            }
        )

        return true
    }

    /**
     * Loads the VAST harness HTML and awaits the page-load outcome:
     *
     * - success when the harness HTML finished loading,
     * - failure if [hasUnrecoverableError] trips first, carrying [lastLoadError]
     *   when one was recorded.
     */
    suspend fun loadVideoHtml(html: String): CXResult<Unit> = withContext(Dispatchers.Main) {
        // Mark Page Load as started
        try {
            // The start mark comes before the load call, so page-load timing covers the whole
            // load. If the load call throws, the mark stays set but the method returns a failure.
            webViewClientImpl.markPageLoadStarted()
            loadDataWithDefaultBaseUrl(html)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Failed to load VAST harness HTML: $e")
            return@withContext RendererError.LoadCallFailed(TAG, e).toCloudXError().toFailure()
        }

        // Waits for whichever flag turns true first, loaded or unrecoverable error. If both are
        // already true, loaded wins and the call succeeds. This never times out on its own, so the
        // caller's coroutine scope has to bound the wait.
        webViewClientImpl.isPageLoaded.combine(
            webViewClientImpl.hasUnrecoverableError
        ) { loaded, error -> loaded to error }.first { (loaded, error) -> loaded || error }
            .let { (loaded, _) ->
                return@withContext if (loaded) Unit.toSuccess() else {
                    val err = webViewClientImpl.lastLoadError.value
                    if (err != null) {
                        // Prefer the recorded page-load error over a generic one.
                        err.toFailure()
                    } else {
                        RendererError.UnrecoverableWebViewError(TAG).toCloudXError().toFailure()
                    }
                }
            }
    }

    /**
     * Replaces the video harness with the creative end card HTML in the same
     * WebView. Page-load timing is cleared before loading.
     */
    fun loadEndCardHtml(html: String) {
        // After destroy, loads and script calls are ignored silently instead of touching a
        // destroyed WebView.
        if (isDestroyed) return
        // Timing is cleared so end-card load timing isn't mixed with the harness load that came
        // before it.
        webViewClientImpl.clearPageLoadTiming()
        loadDataWithDefaultBaseUrl(html)
    }

    /** Starts creative playback in the harness. */
    fun startVideo() {
        // The guard makes the call do nothing if the harness hasn't defined window.__cloudxVast
        // yet or no longer does, for example after the end card has replaced it.
        runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")
    }

    /** Pauses creative playback in the harness. */
    fun pauseVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")
    }

    /** Resumes paused creative playback. */
    fun resumeVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")
    }

    /** Mutes / unmutes creative playback in the harness. */
    fun setVideoMuted(muted: Boolean) {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")
    }

    private fun runJavaScript(js: String) {
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    override fun destroy() {
        if (isDestroyed) return
        // The flag is set before super.destroy(), so a destroy that re-enters during teardown
        // returns early.
        isDestroyed = true

        super.destroy()
    }

    companion object {
        internal const val TAG = "VastWebView"

        /** Asset-loader path prefix for cached creative media. */
        const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

        /**
         * Full `https://` URL for a cached creative [file], resolvable from the
         * injected harness HTML via the asset loader.
         */
        fun mediaUrlFor(file: File): String =
            "https://appassets.androidplatform.net$MEDIA_PATH_PREFIX${file.name}"
    }
}
