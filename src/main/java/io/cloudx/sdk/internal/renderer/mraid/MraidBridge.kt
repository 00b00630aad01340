package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject

/**
 * JavaScript bridge exposed to MRAID ad scripts via `window.CloudXMRAIDBridge`.
 *
 * Receives JSON messages from JavaScript, dispatches the MRAID action to [MraidBridgeHandler],
 * and calls `mraid._internal.nativeCallComplete()` on finite actions so the MRAID JS SDK
 * resolves the caller's Promise or fires its callback.
 *
 * All bridge callbacks run on the main thread. [MraidBridgeHandler] implementations do not
 * need to switch dispatchers for WebView work.
 *
 * [MraidWebView.registerBridge] hands it the main-frame messages that the page posts to the
 * `WebViewCompat.addWebMessageListener` object named [NAME].
 */
internal class MraidBridge(
    private val handler: MraidBridgeHandler,
    private val webViewProvider: () -> WebView,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) {

    private val logger = CXLogger.forComponent("MraidBridge")

    companion object {
        const val NAME = "CloudXMRAIDBridge"

        /**
         * Upper bound for accepted bridge payloads, in characters.
         */
        @VisibleForTesting
        internal const val MAX_BRIDGE_MESSAGE_LENGTH = 1_048_576

        private const val ACTION_OPEN = "open"
        private const val ACTION_CLOSE = "close"
        private const val ACTION_UNLOAD = "unload"
        private const val ACTION_CONTENT_ERROR = "contentError"
        private const val ACTION_SET_ORIENTATION_PROPERTIES = "setOrientationProperties"
        private const val ACTION_UNSUPPORTED_FEATURE = "unsupportedFeature"

        const val FEATURE_USE_CUSTOM_CLOSE = "useCustomClose"
        const val FEATURE_RESIZE = "resize"
        const val FEATURE_EXPAND = "expand"

        /**
         * Recognized `forceOrientation` values. Any other value is defaulted to
         * [DEFAULT_FORCE_ORIENTATION] by [dispatchAction].
         */
        private val VALID_FORCE_ORIENTATIONS = setOf("portrait", "landscape", "none")
        private const val DEFAULT_FORCE_ORIENTATION = "none"

        /** Closed allowlist of MRAID actions this bridge dispatches. */
        private val SUPPORTED_ACTIONS = setOf(
            ACTION_OPEN,
            ACTION_CLOSE,
            ACTION_UNLOAD,
            ACTION_CONTENT_ERROR,
            ACTION_SET_ORIENTATION_PROPERTIES,
            ACTION_UNSUPPORTED_FEATURE,
        )
    }

    /**
     * Receives a JSON string from the bridge JS and dispatches it to the handler on the
     * main thread.
     *
     * Return type is `Unit`, so parse failures surface via [CloudXLogger.e] and are dropped.
     */
    fun postMessage(jsonString: String) {
        // Checked before parsing so an oversized payload never reaches JSONObject; a string of
        // exactly 1,048,576 chars is still accepted.
        if (jsonString.length > MAX_BRIDGE_MESSAGE_LENGTH) {
            logger.w("MRAID bridge message exceeds $MAX_BRIDGE_MESSAGE_LENGTH-char limit (${jsonString.length} chars)")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        val body = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            logger.e("Failed to parse MRAID bridge message (${jsonString.length} chars)", e)
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        val action = body.optionalString("action")
        // Missing or non-string action yields "" through optionalString and is rejected here
        // without nativeCallComplete.
        if (action.isBlank()) {
            logger.e("MRAID bridge message missing action")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }
        // Unknown actions still get nativeCallComplete so the JS side is not left with a pending
        // call; they are never posted to dispatchAction, which keeps its else branch unreachable.
        if (action !in SUPPORTED_ACTIONS) {
            // Logs only the length of the action, not its text.
            logger.d("Draining unhandled MRAID action (${action.length} chars)")
            signalNativeCallComplete()
            return
        }
        logger.d("MRAID bridge action received: $action")
        // Validation runs on the calling thread; only the handler call is posted, so every
        // MraidBridgeHandler callback runs on the main looper.
        mainHandler.post {
            dispatchAction(action, body)
        }
    }

    private fun dispatchAction(action: String, body: JSONObject) {
        when (action) {
            ACTION_OPEN -> {
                // Only a real JSON string is accepted; a number or null url is treated as missing.
                val url = body.opt("url") as? String
                if (url.isNullOrBlank()) {
                    logger.w("Ignoring mraid.open with missing non-empty string url")
                    // Completion is signalled even when the call is rejected, so the JS caller is
                    // not left waiting.
                    signalNativeCallComplete()
                    return
                }
                handler.onOpen(url)
                signalNativeCallComplete()
            }
            ACTION_CLOSE -> {
                handler.onClose()
                signalNativeCallComplete()
            }
            ACTION_UNLOAD -> {
                handler.onUnload()
                signalNativeCallComplete()
            }
            ACTION_SET_ORIENTATION_PROPERTIES -> {
                // Missing or non-Boolean allowOrientationChange means true, e.g. the string
                // "false" still yields true.
                val allowOrientationChange = body.opt("allowOrientationChange") as? Boolean ?: true
                // Case-insensitive: "Portrait" becomes "portrait"; unknown or non-string values
                // become "none".
                val forceOrientation = (body.opt("forceOrientation") as? String)
                    ?.lowercase()
                    ?.takeIf { it in VALID_FORCE_ORIENTATIONS }
                    ?: DEFAULT_FORCE_ORIENTATION

                handler.onSetOrientationProperties(allowOrientationChange, forceOrientation)
                signalNativeCallComplete()
            }
            // No nativeCallComplete here: unsupportedFeature is informational and JS expects no
            // response; a blank or non-string feature is silently dropped.
            ACTION_UNSUPPORTED_FEATURE -> {
                val feature = body.optionalString("feature")
                if (feature.isNotBlank()) {
                    handler.onUnsupportedFeature(feature)
                }
            }
            // Like unsupportedFeature, contentError sends no nativeCallComplete back to JS.
            ACTION_CONTENT_ERROR -> {
                val mediaType = body.optionalStringOrNull("mediaType", defaultValue = "unknown") ?: return
                val src = body.optionalStringOrNull("src", defaultValue = "(unknown)") ?: return
                val error = body.optionalStringOrNull("error", defaultValue = "Failed to load") ?: return
                handler.onContentError(mediaType, src, error)
            }
            else -> error("Unsupported action reached dispatcher: $action")
        }
    }

    /**
     * Uses [defaultValue] when the field is missing or blank; returns `null` only when
     * [JSONObject.opt] is present but not a `String` (malformed payload).
     */
    private fun JSONObject.optionalStringOrNull(name: String, defaultValue: String): String? {
        // Missing field falls back to defaultValue, blank String also does, any other type returns
        // null so the caller drops the whole contentError without calling the handler.
        val value = opt(name) ?: return defaultValue
        return when (value) {
            is String -> value.ifBlank { defaultValue }
            else -> {
                logger.w("Ignoring mraid.contentError with non-string $name")
                null
            }
        }
    }

    /**
     * Notifies the MRAID JS SDK that a bridge call has completed. Required after callback-style
     * actions so `mraid._internal` can resolve or reject the queued Promise.
     */
    private fun signalNativeCallComplete() {
        // Posted to the main handler because evaluateJavascript must run on the main thread.
        mainHandler.post {
            webViewProvider().evaluateJavascript("mraid._internal.nativeCallComplete()", null)
        }
    }
}

/**
 * Non-string values, including JSON numbers and booleans, become "" rather than being converted.
 */
private fun JSONObject.optionalString(name: String): String =
    (opt(name) as? String).orEmpty()
