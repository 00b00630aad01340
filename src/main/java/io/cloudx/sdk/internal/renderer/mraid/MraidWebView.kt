package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Thin facade over [BaseWebView] for the MRAID renderer. Construction is
 * immediate; the MRAID runtime injection and the HTML load run inside the
 * suspending [loadHtml] call.
 *
 * Three concerns are layered on top of the inherited `WebView`:
 * - **Gesture tracking**: touches are recorded through [RendererTouchTracker]
 *   for click-origin checks and [millisSinceLastTouch].
 * - **Error signals** (delegated to [MraidWebViewClient]):
 *   [isPageLoaded], [hasUnrecoverableError], and [lastLoadError] surface
 *   what the WebViewClient observes during navigation.
 * - **Bridge registration** ([registerBridge]): subscribes the supplied
 *   [MraidBridge] to the JS-side `postMessage` pipe.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
    private val mraidJavaScriptBuilder: MraidJavaScriptBuilder = MraidJavaScriptBuilder(context),
    rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo,
    private val inlineVideoMuteEnabled: Boolean = true,
) : BaseWebView(context) {
    internal val logger = CXLogger.forComponent("MraidWebView")
    internal val documentStartScripts = DocumentStartScriptRegistry()
    private var inlineVideoMuteBridge: InlineVideoMuteBridge? = null

    /**
     * OMID per-renderer component:
     * session + creative metadata + impression / geometry / clickthrough
     * fires, grouped together so the OMID-related surface is one cohesive
     * collaborator.
     */
    internal val omid = MraidOmidController(
        creativeInfo = omidCreativeInfo,
        omidManager = OmidManager.instance(context),
        sessionFactory = OmidSessionFactory,
        telemetry = rendererTelemetry,
    )

    /**
     * Interstitials wait 3000 ms before the OMID flush, all other placements 1000 ms.
     */
    override val omidFlushDelayMs: Long = if (placementType == MraidPlacementType.INTERSTITIAL) {
        3000L
    } else {
        1000L
    }

    internal val webViewClientImpl = MraidWebViewClient(
        logger = logger,
        externalLinkHandler = externalLinkHandler,
        touchTracker = touchTracker,
        destroyUnusableWebView = MraidWebViewDestroyAction(this),
        rendererTelemetry = rendererTelemetry,
    )

    /** Public StateFlows surfaced from [MraidWebViewClient] so the renderer
     *  can race them against the MRAID `ready` signal. */
    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

    /** Emits once per user-initiated tap on the landing page. */
    val clickthroughEvent: SharedFlow<Unit> = webViewClientImpl.clickthroughEvent

    /**
     * Set by [destroy] before super teardown so later calls such as
     * [runJavaScript] short-circuit instead of touching a destroyed WebView.
     */
    private var isDestroyed: Boolean = false

    init {
        // WebView chrome: overlay scrollbar style, no scrollbars shown.
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        // Settings the MRAID runtime relies on
        settings.apply {
            // No page zoom: a pinch / double-tap zoom would change the
            // viewport the creative sees.
            this.setSupportZoom(false)
            // The MRAID runtime and the creative are scripts, so JS must be on, while pop-up
            // windows that open without a user action stay blocked.
            this.javaScriptEnabled = true
            this.javaScriptCanOpenWindowsAutomatically = false
            // DOM storage is left on so creatives that use localStorage still work.
            this.domStorageEnabled = true
            // The creative never needs local files or content-provider URIs.
            this.allowFileAccess = false
            this.allowContentAccess = false
            // Allows media to start with no tap, which the creative may rely on for autoplay.
            this.mediaPlaybackRequiresUserGesture = false
        }
        // Transparent background so whatever lies beneath shows through when
        // the creative does not paint the full view.
        setBackgroundColor(Color.TRANSPARENT)
        installRendererTouchTracking(touchTracker)

        // Must be set before loadHtml runs, since the load-state flows are fed only by this
        // client.
        webViewClient = webViewClientImpl

        if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
            // Bridge auto mute/unmute events back through Kotlin. Only inline
            // creatives need it.
            InlineVideoMuteBridge(rendererTelemetry).also { bridge ->
                addJavascriptInterface(bridge, "clxInlineVideoMute")
                inlineVideoMuteBridge = bridge
            }
        }

        // Starts hidden; the view is shown only once something outside this class sets it visible.
        visibility = View.GONE
    }

    /**
     * Registers [bridge] with the WebView's [WebViewCompat.addWebMessageListener]
     * so that JS-side `window.CloudXMRAIDBridge.postMessage(json)` routes
     * to [MraidBridge.postMessage].
     *
     * The listener is registered with the allow-list
     * `{ "https://appassets.androidplatform.net" }` rather than the `"*"` wildcard,
     * so only the app-asset origin can reach the MRAID command surface.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: MraidBridge) {
        WebViewCompat.addWebMessageListener(
            /* webView = */ this,
            /* jsObjectName = */ "CloudXMRAIDBridge",
            /* allowedOriginRules = */ MRAID_ALLOWED_ORIGINS,
        ) { _, message, _, isMainFrame, _ ->
            // Only the main frame may send MRAID commands.
            if (!isMainFrame) {
                // Subframe messages are dropped even when they come from the allowed origin, since
                // the origin rules alone would let an embedded frame on that origin through.
                logger.w("Ignoring MRAID bridge message from subframe")
                return@addWebMessageListener
            }

            // Binary messages have data == null; the bridge is string-only.
            val data = message.data ?: return@addWebMessageListener
            // Only the message text is passed on; the source origin and reply proxy are not.
            bridge.postMessage(data)
        }
    }

    /** Returns whether the user has touched the WebView. */
    fun wasTouched(): Boolean = touchTracker.wasTouched()

    /**
     * Milliseconds since the last user touch. Returns null when no touch has
     * happened yet.
     */
    fun millisSinceLastTouch(): Long? = touchTracker.millisSinceLastTouch()

    /**
     * Injects the MRAID runtime as a document-start script, loads [html] (wrapped into a full
     * document, with the OMID script when available) and suspends until the page either
     * finished loading or failed for good. Runs on the Main dispatcher.
     */
    suspend fun loadHtml(html: String, advertisingId: String, lat: Boolean): CXResult<Unit> =
        withContext(Dispatchers.Main) {
            MraidWebViewLoadHtml(this@MraidWebView, advertisingId, lat, html).invoke()
        }

    /** Fires the OMID `impression` event for this ad. */
    fun fireOmidImpression() = omid.fireImpression()

    /**
     * Register a view (by default the SDK close button) as an OMID friendly
     * obstruction so OMID excludes its rect from the ad's visible area.
     */
    fun addOmidFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
        reason: String = "SDK close button HTML",
    ) {
        omid.addFriendlyObstruction(view, purpose, reason)
    }

    /** Fire-and-forget JS evaluation; the result is not delivered. */
    fun runJavaScript(js: String) {
        // evaluateJavascript must not be called on a destroyed WebView.
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    @SuppressLint("RequiresFeature")
    override fun destroy() {
        // A second destroy call returns here, so the OMID session is finished and super.destroy
        // runs only once.
        if (isDestroyed) return
        // Set before any teardown, so runJavaScript stops acting while cleanup is still in
        // progress.
        isDestroyed = true
        try {
            // The interface is removed under runCatching so that a failing removal still lets the
            // bridge detach.
            inlineVideoMuteBridge?.let { bridge ->
                // Remove before tearing down the WebView so late inline-video JS
                // pings no longer reach the Kotlin bridge.
                runCatching { removeJavascriptInterface("clxInlineVideoMute") }
                bridge.detach()
            }
            inlineVideoMuteBridge = null
            // Runs after the mute bridge is cleared; if this throws, the exception is only logged
            // and teardown goes on.
            documentStartScripts.remove()
        } catch (e: Exception) {
            logger.e("Failed to remove document-start scripts", e)
        } finally {
            // The nested finally ensures super.destroy still runs when omid.finish throws.
            try { omid.finish() } finally { super.destroy() }
        }
    }

    /**
     * Installs the MRAID runtime (and, for inline creatives, the inline-video
     * mute script) as document-start scripts. Returns null when the feature is
     * unsupported or installation fails; partially installed scripts are removed.
     */
    @SuppressLint("RequiresFeature")
    internal fun installDocumentStartScripts(advertisingId: String, lat: Boolean): DocumentStartScriptRegistration? {
        // Without document-start injection the runtime could load after the creative's own scripts
        // run, so this path refuses to render instead of falling back.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            logger.e("DOCUMENT_START_SCRIPT unsupported; MRAID renderer requires document-start injection")
            return null
        }
        logger.d("Installing MRAID runtime with document-start script injection")
        val handlers = mutableListOf<ScriptHandler>()
        return try {
            // The second argument is passed as true on every call here.
            val mraidJavaScript = mraidJavaScriptBuilder.build(placementType, true, advertisingId, lat)
            // The MRAID runtime is added first, so it is present when the mute script is added
            // after it.
            handlers.add(WebViewCompat.addDocumentStartJavaScript(this, mraidJavaScript, MRAID_ALLOWED_ORIGINS))
            // Uses the same check as init, so the mute script is injected only when the JS
            // interface it calls was also registered.
            if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
                handlers.add(
                    WebViewCompat.addDocumentStartJavaScript(
                        this,
                        InlineVideoMuteJavaScript.SCRIPT,
                        InlineVideoMuteJavaScript.ALLOWED_ORIGINS,
                    )
                )
            }
            // Holds every handler added above, so a later remove() detaches both scripts together.
            DocumentStartScriptRegistration(handlers)
        } catch (e: Exception) {
            // Rolls back any script already added, so a failed install never leaves half the
            // runtime in place; a failing remove is ignored so the rest are still tried.
            handlers.forEach { handler -> runCatching { handler.remove() } }
            logger.e("Failed to install MRAID document-start script", e)
            null
        }
    }

    companion object {
        /** Origin rules the MRAID document-start script is injected into. */
        @VisibleForTesting
        internal val MRAID_ALLOWED_ORIGINS: Set<String> = setOf("https://appassets.androidplatform.net")
        const val TAG: String = "MraidWebView"

        @VisibleForTesting
        internal fun shouldInstallInlineVideoMute(
            placementType: MraidPlacementType,
            inlineVideoMuteEnabled: Boolean,
        ): Boolean {
            // Both conditions must hold; interstitials never get the mute bridge, even when the
            // flag is set.
            return placementType == MraidPlacementType.INLINE && inlineVideoMuteEnabled
        }
    }

}
