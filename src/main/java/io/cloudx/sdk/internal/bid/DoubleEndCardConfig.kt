/*
 * Holds four nullable strings: app icon URL, app name, CTA text and click-through.
 */
package io.cloudx.sdk.internal.bid

internal data class DoubleEndCardConfig(
    val appIconUrl: String?,
    val appName: String?,
    val ctaText: String?,
    val clickThrough: String?
)
