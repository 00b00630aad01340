package io.cloudx.sdk.internal.renderer.mraid

import android.net.Uri

/**
 * Summarizes a URL for logs as its scheme and host only, leaving out path and query.
 */
internal fun String.toMraidLogUrlSummary(): String {
    // A parse failure still yields a summary, never an exception.
    val uri = try {
        Uri.parse(this)
    } catch (_: Throwable) {
        null
    }
    // Blank or missing parts get placeholders, so a URL like "foo" logs as scheme=unknown,
    // host=none.
    val schemePart = uri?.scheme?.takeIf { it.isNotBlank() } ?: "unknown"
    val hostPart = uri?.host?.takeIf { it.isNotBlank() } ?: "none"
    return "scheme=$schemePart, host=$hostPart"
}
