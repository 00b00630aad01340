/*
 * Decides which click and image URLs may leave the renderer: each URL is trimmed, its scheme is
 * read from the text before the first colon, and that scheme is checked case-insensitively against
 * a fixed allowlist, with image URLs limited to http and https.
 */
package io.cloudx.sdk.internal.renderer

/**
 * Centralized allowlist policy for click target URL handling.
 */
internal object RendererClickUrlPolicy {
    private val allowedExternalSchemes = setOf("http", "https", "market", "intent")
    private val allowedImageSchemes = setOf("http", "https")

    /**
     * Returns the trimmed [url] if its scheme is allowed for external handoff, otherwise null.
     */
    fun toExternalUrl(url: String): String? {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) return null

        if (!isAllowedScheme(extractScheme(normalizedUrl))) return null

        return normalizedUrl
    }

    fun isAllowedScheme(scheme: String?): Boolean =
        scheme?.lowercase() in allowedExternalSchemes

    fun toImageUrl(url: String): String? {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) return null

        if (!isAllowedImageScheme(extractScheme(normalizedUrl))) return null

        return normalizedUrl
    }

    fun isAllowedImageScheme(scheme: String?): Boolean =
        scheme?.lowercase() in allowedImageSchemes

    private fun extractScheme(value: String): String? {
        val separatorIndex = value.indexOf(':')
        // No colon, or a colon at index 0, gives no scheme: "example.com" and ":x" are both
        // rejected.
        if (separatorIndex <= 0) return null

        val scheme = value.substring(0, separatorIndex)
        if (!scheme.first().isLetter()) return null
        if (scheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) return null
        return scheme.lowercase()
    }
}
