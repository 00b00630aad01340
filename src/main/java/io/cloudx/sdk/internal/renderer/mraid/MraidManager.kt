/*
 * Runs the native side of an MRAID ad shown in a WebView. Creative calls arrive through the bridge
 * to the MraidBridgeHandler overrides, and each is checked against placement type, URL policy or
 * user touch before it reaches the listener. Native updates go the other way through
 * runMraidInternalJavaScript into window.mraid._internal. When the page-load flow reports true,
 * the state leaves LOADING and the manager pushes screen size, positions and cached viewability
 * and exposure. The markReady call is tried after load and after each position push, and goes out
 * once CreativeReadyGate allows it; cleanup undoes all of this and cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.common.ViewScreenGeometry
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manages MRAID (Mobile Rich Media Ad Interface Definitions) implementation.
 * Handles the communication between the ad creative and the native application.
 */
internal class MraidManager(
    private val context: Context,
    private val webView: MraidWebView,
    private val externalLinkHandler: ExternalLinkHandler,
    private val listener: MraidManagerListener,
    private val placementType: MraidPlacementType = MraidPlacementType.INLINE,
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MraidManager"),
    mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) : MraidBridgeHandler {

    private val logger: CloudXLogger = CXLogger.forComponent("MraidManager")

    /**
     * The bridge gets this manager as its handler, so creative calls land on the override methods
     * below; the WebView is passed lazily through a provider lambda.
     */
    private val bridge = MraidBridge(
        handler = this,
        webViewProvider = { webView },
        mainHandler = mainHandler,
        rendererTelemetry = rendererTelemetry,
    )

    /**
     * Starts in LOADING; only markRendererLoadComplete moves it to DEFAULT, and cleanup moves it
     * to HIDDEN.
     */
    private val _state = MutableStateFlow(MraidState.LOADING)
    val state: StateFlow<MraidState> = _state.asStateFlow()

    /**
     * The gate tracks renderer preparation and whether markReady was sent; cachedSignals keeps the
     * last viewability and exposure so values set while LOADING can be replayed at load.
     */
    private val creativeReadyGate = CreativeReadyGate()
    private val cachedSignals = CachedMraidSignals()

    val isCreativeReady: StateFlow<Boolean> = creativeReadyGate.creativeReadySent

    /**
     * Guards the single setDefaultPosition call and is passed to the gate as the initial-position
     * condition; only cleanup resets it.
     */
    private var hasSentDefaultPosition = false
    /**
     * Holds the one layout listener this manager registers, so it can be removed in cleanup.
     */
    private var positionLayoutListener: View.OnLayoutChangeListener? = null
    /** Last screen size (dp) pushed to the ad, to skip duplicate screen metrics updates. */
    private var lastPushedScreenSizeDp: Pair<Int, Int>? = null
    /**
     * Last (width, height) in dp of the ad's own view pushed via setCurrentPosition/setMaxSize/onSizeChange.
     * Used to detect real size changes of the content view on layout.
     */
    private var lastSentPositionSizeDp: Pair<Int, Int>? = null

    /**
     * Each volume change is sent to the creative as a bare number argument.
     */
    private val audioVolumeTracker = AudioVolumeTracker(context, mainHandler) { volumePercentage ->
        runMraidInternalJavaScript("onAudioVolumeChange", volumePercentage.toString())
    }

    // Pushes updated screen metrics on configuration changes (e.g. rotation).
    private val screenMetricsCallback = object : ComponentCallbacks {
        // pushScreenMetrics skips sizes already sent, so configuration changes that leave the
        // window size unchanged produce no JavaScript.
        override fun onConfigurationChanged(newConfig: Configuration) {
            pushScreenMetrics()
        }

        override fun onLowMemory() {}
    }

    /**
     * The component callbacks stay registered from here until cleanup unregisters them.
     */
    init {
        // Initialize JavaScript interface
        webView.registerBridge(bridge)
        observeWebViewLoad()
        context.registerComponentCallbacks(screenMetricsCallback)
    }

    private fun observeWebViewLoad() {
        // Every true emission calls markRendererLoadComplete, and its LOADING guard makes repeated
        // or late emissions harmless.
        scope.launch {
            webView.isPageLoaded.collect { isLoaded ->
                if (isLoaded) {
                    markRendererLoadComplete()
                }
            }
        }
    }

    /**
     * Invoked once the WebView's page-load observer fires.
     * Owns all MRAID state transitions.
     */
    internal fun markRendererLoadComplete() {
        // Makes the call idempotent: a second load, or a load after cleanup has set HIDDEN, does
        // nothing.
        if (_state.value != MraidState.LOADING) {
            return
        }
        // The state moves to DEFAULT before signals are replayed, because
        // updateAudioVolumeTracking only starts tracking once the state is no longer LOADING.
        updateState(MraidState.DEFAULT, updateJavaScript = false)
        pushScreenMetrics()
        updatePositionsWhenLaidOut()
        // Replays viewability and exposure received while LOADING, so a viewable-before-load ad
        // now starts audio tracking.
        cachedSignals.lastViewability?.let { updateViewability(it) }
        cachedSignals.lastExposure?.let { updateExposure(it) }
        listener.onMraidReady()
        // The first position push on the line above tried the gate before the renderer was marked
        // prepared, so this call is the one that can send markReady when the view was already laid
        // out; otherwise a later layout does it.
        creativeReadyGate.markRendererPrepared()
        fireCreativeReadyEventIfReady()
        logger.d("MRAID renderer load complete")
    }

    /** Updates the internal state, and (optionally) mirrors it into MRAID's JS space. */
    private fun updateState(newState: MraidState, updateJavaScript: Boolean = true) {
        _state.value = newState
        if (updateJavaScript) {
            runMraidInternalJavaScript("onStateChange", newState.value.toJavaScriptArgument())
        }
        logger.d("State changed to $newState")
    }

    /**
     * Updates the viewability of the ad.
     * @param viewable Whether the ad is viewable.
     */
    fun updateViewability(viewable: Boolean) {
        // Cached before the script runs so the value survives until load and can be replayed.
        cachedSignals.lastViewability = viewable
        runMraidInternalJavaScript("onViewableChange", viewable.toString())
        updateAudioVolumeTracking(viewable)
    }

    /**
     * Updates the exposure of the ad.
     * @param exposure The exposure of the ad.
     */
    fun updateExposure(exposure: ViewExposure) {
        cachedSignals.lastExposure = exposure
        // Exposure pixels are converted to dp with the current density before being serialized.
        runMraidInternalJavaScript("onExposureChange", exposure.toJavaScriptArgument(displayDensity()))
    }

    private fun displayDensity(): Float {
        // A non-positive density falls back to 1, so the dp conversions never divide by zero.
        return context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
    }

    private fun updatePositionsWhenLaidOut() {
        // Pushes at once if the view is already laid out, then keeps a listener for later layouts.
        if (hasValidPositionSize()) {
            updatePositions()
        }
        // The listener is added at most once; repeated calls only re-push positions.
        if (positionLayoutListener != null) {
            return
        }
        // Runs on every layout change, so setCurrentPosition is resent even when nothing moved.
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (hasValidPositionSize()) {
                updatePositions()
            }
        }
        webView.addOnLayoutChangeListener(listener)
        positionLayoutListener = listener
    }

    /**
     * Positions are computed in screen-absolute coordinates so the values stay correct
     * when the webview's ancestors are translated.
     */
    private fun updatePositions() {
        val location = IntArray(2)
        webView.getLocationOnScreen(location)

        // A rotation the helper cannot resolve is treated as 0 degrees.
        val totalRotation = ViewScreenGeometry.totalAxisAlignedRotationOf(webView) ?: 0
        val footprint = ViewScreenGeometry.screenFootprintOf(
            locationOnScreen = location,
            width = webView.width,
            height = webView.height,
            totalRotation = totalRotation,
        )

        val density = displayDensity()
        // x and y come from the rotated screen footprint, while w and h use the view's own
        // unrotated size; toInt truncates, e.g. left 330 px at density 2.75 gives x 120, width 881
        // px gives w 320.
        val x = (footprint.left / density).toInt()
        val y = (footprint.top / density).toInt()
        val w = (webView.width / density).toInt()
        val h = (webView.height / density).toInt()

        val newSize = w to h
        // Null both on the first push and after cleanup resets it.
        val isFirstPush = lastSentPositionSizeDp == null
        val sizeChanged = newSize != lastSentPositionSizeDp

        if (!hasSentDefaultPosition) {
            hasSentDefaultPosition = true
            runMraidInternalJavaScript("setDefaultPosition", "$x, $y, $w, $h")
        }
        runMraidInternalJavaScript("setCurrentPosition", "$x, $y, $w, $h")
        // On the first push the stored size is null, so sizeChanged is true and inline placements
        // always get an initial setMaxSize.
        if (placementType == MraidPlacementType.INLINE && sizeChanged) {
            // Inline placements report the ad's own view size as the maximum size.
            runMraidInternalJavaScript("setMaxSize", "$w, $h")
        }
        // Example: a first push of 320x50 sends no onSizeChange, a later 320x100 sends
        // onSizeChange(320, 100), and a repeat of 320x100 sends nothing.
        if (!isFirstPush && sizeChanged) {
            // Every real change of the ad's own view size after the first push is reported.
            runMraidInternalJavaScript("onSizeChange", "$w, $h")
        }
        lastSentPositionSizeDp = newSize
        fireCreativeReadyEventIfReady()
    }

    private fun hasValidPositionSize(): Boolean {
        // Detached or zero-sized views are skipped so no position of 0x0 is reported.
        return webView.isAttachedToWindow && webView.width > 0 && webView.height > 0
    }

    private fun updateAudioVolumeTracking(viewable: Boolean) {
        // A viewable signal while LOADING starts nothing; the replay in markRendererLoadComplete
        // starts tracking later.
        if (viewable && _state.value != MraidState.LOADING) {
            audioVolumeTracker.start()
        } else if (!viewable) {
            audioVolumeTracker.stop()
            // Sends a JavaScript null volume so the creative stops relying on the last value while
            // hidden.
            runMraidInternalJavaScript("onAudioVolumeChange", "null")
        }
    }

    private fun removePositionLayoutListener() {
        positionLayoutListener?.let(webView::removeOnLayoutChangeListener)
        positionLayoutListener = null
    }

    /**
     * Only calls the method if the creative's MRAID object defines it, so missing methods are
     * skipped silently; arguments are inserted as raw JavaScript, which is why string values pass
     * through toJavaScriptArgument first.
     */
    private fun runMraidInternalJavaScript(method: String, arguments: String) {
        webView.runJavaScript(
            "if(window.mraid&&window.mraid._internal&&window.mraid._internal.$method){" +
                "window.mraid._internal.$method($arguments);}"
        )
    }

    /**
     * Produces a call with an empty argument list, e.g. markReady().
     */
    private fun runMraidInternalJavaScript(method: String) {
        runMraidInternalJavaScript(method, "")
    }

    private fun fireCreativeReadyEventIfReady() {
        // Called after load and after each position push, and sends markReady only when the gate
        // allows it.
        if (!creativeReadyGate.canFire(hasSentInitialPosition = hasSentDefaultPosition)) {
            return
        }
        creativeReadyGate.markCreativeReadySent()
        // Direct injection of MRAID ready event - use internal method for immediate availability
        runMraidInternalJavaScript("markReady")
    }

    // Reports an MRAID error back to the creative via the same introspection-safe path.
    private fun reportMraidError(message: String, action: String) {
        // Both strings are quoted and escaped, giving a call such as onError('Failed to open URL',
        // 'open').
        runMraidInternalJavaScript(
            "onError",
            "${message.toJavaScriptArgument()}, ${action.toJavaScriptArgument()}",
        )
    }

    // MRAID Bridge interface methods
    override fun onOpen(url: String) {
        logger.d("mraid.open(${url.toLogUrlSummary()})")

        // The URL policy check runs before the touch check, so a disallowed scheme is reported as
        // such even after a real tap.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(url) ?: run {
            logger.w("Blocking mraid.open() with unsupported URL (${url.toLogUrlSummary()})")
            denyOpen("disallowed_scheme", "Unsupported URL")
            return
        }

        // Opens need a recorded touch on the WebView.
        if (!webView.wasTouched()) {
            logger.w("Blocking mraid.open() without user touch")
            denyOpen("user_activation_required", "Open requires a user click")
            return
        }

        // The handler returns a Result: success records click telemetry with the time since the
        // last touch and then notifies the listener, while failure is logged, counted and reported
        // back to the creative.
        externalLinkHandler(externalUrl).fold(
            onSuccess = {
                rendererTelemetry.trackWebViewClick(externalUrl, webView.millisSinceLastTouch())
                listener.onMraidOpenUrl(externalUrl)
            },
            onFailure = { error ->
                logger.e("Failed to open external URL (${externalUrl.toLogUrlSummary()})", error)
                rendererTelemetry.track("method_renderer_mraid_open_denied", "external_open_failed")
                reportMraidError("Failed to open URL", "open")
            },
        )
    }

    /**
     * Each denied open is counted under both an MRAID-specific metric and a generic click-blocked
     * metric with the same reason.
     */
    private fun denyOpen(reason: String, message: String) {
        rendererTelemetry.track("method_renderer_mraid_open_denied", reason)
        rendererTelemetry.track("renderer_click_blocked", reason)
        reportMraidError(message, "open")
    }

    override fun onClose() {
        logger.d("mraid.close()")
        handleCreativeDismiss(
            rejectMetric = "method_renderer_mraid_close_rejected",
            rejectMessage = "Close is not supported",
            action = "close",
        )
    }

    override fun onUnload() {
        logger.d("mraid.unload()")
        handleCreativeDismiss(
            rejectMetric = "method_renderer_mraid_unload_rejected",
            rejectMessage = "Unload is not supported",
            action = "unload",
        )
    }

    /**
     * Both `mraid.close()` and `mraid.unload()` ask the creative to dismiss itself. This is honored
     * for interstitial (fullscreen) placements and rejected with an MRAID error for inline placements.
     */
    private fun handleCreativeDismiss(rejectMetric: String, rejectMessage: String, action: String) {
        // Covers both placement types: inline dismissals are counted and answered with an MRAID
        // error, and interstitial ones go to the listener.
        when (placementType) {
            MraidPlacementType.INLINE -> {
                rendererTelemetry.track(rejectMetric)
                reportMraidError(rejectMessage, action)
            }
            MraidPlacementType.INTERSTITIAL -> listener.onMraidClose()
        }
    }

    override fun onContentError(mediaType: String, src: String, error: String) {
        val srcSummary = src.toLogUrlSummary()

        // Image failures are logged as warnings and all others as errors; only the error text's
        // length is logged, but the full text still goes to the listener.
        if (mediaType == "image" || mediaType == "image-source") {
            logger.w(
                "Optional creative asset failed to load, but the ad can usually still render: " +
                    "mediaType=$mediaType, src=$srcSummary, errorLength=${error.length}"
            )
        } else {
            logger.e(
                "Creative content error: mediaType=$mediaType, src=$srcSummary, errorLength=${error.length}"
            )
        }
        rendererTelemetry.track("renderer_media_load_failure")
        listener.onMraidContentError(mediaType, src, error)
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        logger.d("mraid.setOrientationProperties(allowOrientationChange=$allowOrientationChange, forceOrientation=$forceOrientation)")
        // Orientation requests only reach the listener for interstitials.
        when (placementType) {
            MraidPlacementType.INLINE -> logger.d("setOrientationProperties ignored for inline placement")
            MraidPlacementType.INTERSTITIAL -> listener.onMraidOrientationProperties(allowOrientationChange, forceOrientation)
        }
    }

    override fun onUnsupportedFeature(feature: String) {
        // Features other than these three return here with no log and no metric.
        val metricName = when (feature) {
            "expand" -> "renderer_mraid_expand_error"
            "resize" -> "renderer_mraid_resize_error"
            "useCustomClose" -> "method_renderer_mraid_custom_close_ignored"
            else -> return
        }
        logger.d("Unsupported MRAID feature invoked by creative: $feature ($placementType)")
        // The metric is tagged with the placement's string value, e.g. "inline".
        rendererTelemetry.track(metricName, placementType.value)
    }

    /**
     * Cleans up MRAID resources and state.
     */
    fun cleanup() {
        logger.d("Cleaning up MRAID manager")

        // The order matters: the JS updates below run before local state is reset, and the scope
        // is cancelled last.
        context.unregisterComponentCallbacks(screenMetricsCallback)

        // Sending commands to the MRAID client
        runMraidInternalJavaScript("dispose")
        // This also stops audio tracking and sends a null volume; it writes into cachedSignals,
        // which is why the reset comes after it.
        updateViewability(false)
        updateExposure(ViewExposure.none)
        audioVolumeTracker.stop()

        removePositionLayoutListener()
        creativeReadyGate.reset()
        hasSentDefaultPosition = false
        lastPushedScreenSizeDp = null
        lastSentPositionSizeDp = null
        cachedSignals.reset()
        // HIDDEN is set without notifying JavaScript, and because it is not LOADING any later load
        // event is ignored.
        updateState(MraidState.HIDDEN, updateJavaScript = false)

        // Cancelling the scope ends the page-load collector started in observeWebViewLoad.
        scope.cancel()
    }

    private fun pushScreenMetrics() {
        val density = displayDensity()

        val sizeDp = currentScreenSizeDp(density)
        // Skips sending the same size again, e.g. after a configuration change that keeps the
        // window size.
        if (sizeDp == lastPushedScreenSizeDp) {
            return // No change; skip duplicate event
        }
        lastPushedScreenSizeDp = sizeDp

        val (widthDp, heightDp) = sizeDp
        runMraidInternalJavaScript("setScreenSize", "$widthDp, $heightDp")
        // Interstitials use the screen size as the maximum size, while inline placements use their
        // own view size in updatePositions.
        if (placementType == MraidPlacementType.INTERSTITIAL) {
            runMraidInternalJavaScript("setMaxSize", "$widthDp, $heightDp")
        }
        logger.d("Screen metrics updated: ${widthDp}x${heightDp}dp")
    }

    /**
     * Gets the current screen size in dp units.
     * @param density The display density for converting from pixels to dp.
     * @return Pair of (width, height) in dp units.
     */
    @SuppressLint("NewApi")
    private fun currentScreenSizeDp(density: Float): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // API 30 and up use the current window bounds, e.g. 1080x2400 px at density 2.625 gives
        // 411x914 dp; older versions read the real display metrics.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = wm.currentWindowMetrics
            val bounds = metrics.bounds
            val widthDp = (bounds.width() / density).toInt()
            val heightDp = (bounds.height() / density).toInt()
            widthDp to heightDp
        } else {
            val metrics = DisplayMetrics()

            // getRealMetrics returns Unit, so the resource metrics fallback is used only when
            // defaultDisplay is null.
            @Suppress("DEPRECATION")
            wm.defaultDisplay?.getRealMetrics(metrics) ?: metrics.setTo(context.resources.displayMetrics)

            val widthDp = (metrics.widthPixels / density).toInt()
            val heightDp = (metrics.heightPixels / density).toInt()
            widthDp to heightDp
        }
    }
}

/**
 * Wraps the text in single quotes for JavaScript; backslashes are escaped first so the ones added
 * for quotes and newlines are not doubled, e.g. it's becomes 'it\'s'.
 */
private fun String.toJavaScriptArgument() =
    "'${
        replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }'"

/**
 * Builds a JSON object with the raw exposed percentage, the visible rectangle converted to dp, and
 * occlusionRectangles always set to null.
 */
private fun ViewExposure.toJavaScriptArgument(density: Float): String {
    val vr = visibleRectangle
    return buildString {
        append("{")
        // exposedPercentage
        append("\"exposedPercentage\":${exposedPercentage},")
        // visibleRectangle
        append("\"visibleRectangle\":{")
        append("\"x\":${vr.x.toDensityIndependentPixels(density)},")
        append("\"y\":${vr.y.toDensityIndependentPixels(density)},")
        append("\"width\":${vr.width.toDensityIndependentPixels(density)},")
        append("\"height\":${vr.height.toDensityIndependentPixels(density)}")
        append("},")
        // occlusionRectangles (always sent as null)
        append("\"occlusionRectangles\":null")
        append("}")
    }
}

/**
 * Truncates toward zero, e.g. 5 px at density 2.0 gives 2 dp.
 */
private fun Int.toDensityIndependentPixels(density: Float): Int {
    return (this / density).toInt()
}
