/*
 * Records WebView click telemetry: a destination event only when the URL's lowercased scheme
 * passes the click allowlist, then a latency event only when latency is non-null.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri

internal fun RendererTelemetry.trackWebViewClick(url: String, latencyMs: Long?) {
    clickDestinationScheme(url)?.let { scheme ->
        track("renderer_click_destination", reason = scheme)
    }
    trackWebViewClickLatency(latencyMs)
}

internal fun RendererTelemetry.trackWebViewClickLatency(latencyMs: Long?) {
    latencyMs?.let {
        track("renderer_click_latency_ms", value = it)
    }
}

internal fun clickDestinationScheme(url: String): String? {
    return runCatching { Uri.parse(url).scheme?.lowercase() }
        .getOrNull()
        ?.takeIf(RendererClickUrlPolicy::isAllowedScheme)
}
