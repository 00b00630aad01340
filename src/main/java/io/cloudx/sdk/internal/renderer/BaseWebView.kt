/*
 * Shared WebView support for the renderer: a base class with an overridable OMID flush delay, plus
 * helpers that load HTML under the fixed base URL, wrap bare markup into a full page and shorten
 * URLs for logs.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.net.Uri
import android.webkit.WebView

/** Origin every renderer page is loaded under; the bridges only accept messages from it. */
internal const val RENDERER_BASE_URL = "https://appassets.androidplatform.net/"

/**
 * Common base of the renderer WebViews. [omidFlushDelayMs] is how long the OMID session is kept
 * alive after the ad goes away, so the last events reach the verification scripts.
 */
open class BaseWebView(context: Context) : WebView(context) {

    /**
     * Subclasses may override this value; it is 1000 ms unless they do.
     */
    open val omidFlushDelayMs: Long = 1000L

    override fun destroy() {
        super.destroy()
    }
}

/** Loads [html] under [RENDERER_BASE_URL]. */
internal fun WebView.loadDataWithDefaultBaseUrl(html: String) {
    // The base URL gives the page that origin, and the markup is passed as UTF-8 HTML.
    loadDataWithBaseURL(RENDERER_BASE_URL, html, "text/html", "UTF-8", null)
}

/** Wraps ad markup into a full HTML document with a device-width viewport. */
internal fun String.wrapMarkupAsHtmlDocument(): String =
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " +
        "maximum-scale=1.0, user-scalable=no\">" +
        "<style>html,body{margin:0;padding:0;}</style></head><body>" + this + "</body></html>"

/** Scheme and host only, so logs never carry paths or query strings. */
internal fun String.toLogUrlSummary(): String {
    val uri = runCatching { Uri.parse(this) }.getOrNull()
    // Anything without a scheme, or that fails to parse, is logged only by its length; a
    // 12-character path gives "unparsed url, 12 chars".
    val scheme = uri?.scheme ?: return "unparsed url, ${length} chars"
    val host = uri.host
    return if (host.isNullOrEmpty()) "$scheme:" else "$scheme://$host"
}
