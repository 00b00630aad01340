package io.cloudx.sdk.internal.ads.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import androidx.annotation.VisibleForTesting

/**
 * Media-only WebView for native ad image creatives.
 *
 * Renders a single image URL centered on a white background. Touches are not
 * consumed, so clicks pass through to the host view.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor", "ClickableViewAccessibility")
internal class NativeMediaWebView(
    context: Context,
    imageUrl: String,
) : WebView(context.applicationContext) {

    init {
        settings.apply {
            // JS OFF — minimal trust surface for a pure image loader.
            javaScriptEnabled = false
            domStorageEnabled = false
            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            // allowFileAccess is deprecated on newer API levels but still needs an explicit false,
            // since older levels default it to true.
            @Suppress("DEPRECATION")
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // These two settings fit the page to the view width, so the contained image scales
            // down instead of overflowing.
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        setBackgroundColor(android.graphics.Color.WHITE)
        // With clicks and focus off, the view takes no input of its own and the host view gets
        // every tap.
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        // A null base URL gives the page no origin, and only the img src is loaded from the
        // network.
        loadDataWithBaseURL(
            /* baseUrl = */ null,
            /* data    = */ buildHtml(imageUrl),
            /* mimeType=*/ "text/html",
            /* encoding= */ "utf-8",
            /* history = */ null,
        )
    }

    /**
     * Always returns false, so the view never consumes a touch and the event goes on to the host
     * view for click handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = shouldConsumeTouch()

    companion object {
        @VisibleForTesting
        internal fun shouldConsumeTouch(): Boolean = false

        @VisibleForTesting
        internal fun buildHtml(imageUrl: String): String {
            // Ampersand is replaced first; doing it later would turn the entities added by the
            // other replacements into double-escaped text. The quote escapes keep the URL from
            // closing the src attribute, e.g. a"b becomes a&quot;b.
            val escapedUrl = imageUrl
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
            return """
                <!DOCTYPE html>
                <html>
                <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                  html, body { margin: 0; padding: 0; height: 100%; background: #ffffff; }
                  body { display: flex; align-items: center; justify-content: center; }
                  img { max-width: 100%; max-height: 100%; object-fit: contain; }
                </style>
                </head>
                <body>
                <img src="$escapedUrl" alt="">
                </body>
                </html>
            """.trimIndent()
        }
    }
}
