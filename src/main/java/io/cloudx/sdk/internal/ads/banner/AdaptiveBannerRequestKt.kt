@file:JvmName("AdaptiveBannerRequestKt")

package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdViewConfiguration
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXInternalTestingApi

/** Resolves the inline adaptive banner request, or null when adaptive is off. */
@OptIn(CXInternalTestingApi::class)
internal fun CloudXAdViewConfiguration.resolveAdaptiveRequest(windowWidthDp: () -> Int): AdaptiveBannerRequest? {
    // Only inline adaptive produces a request; every other type keeps the fixed banner size.
    if (adaptiveType != CloudXAdViewConfiguration.AdaptiveType.INLINE) return null
    // An explicit adaptive width wins, and the window width is only read when none is set.
    val width = adaptiveWidth ?: windowWidthDp()
    if (width <= 0) {
        // No usable width; fall back to the standard banner width.
        CXLogger.w("CloudXAdViewConfiguration", "Window width is unavailable ($width dp); using the standard banner width of 320 dp")
    }
    // A zero or negative width becomes 320, so -1 dp is sent as 320 dp.
    return AdaptiveBannerRequest(widthDp = width.takeIf { it > 0 } ?: 320, maxHeightDp = inlineMaximumHeight)
}
