/*
 * Converts an AdType to its view size and to the public CloudXAdFormat, and converts a format back
 * to an AdType.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

internal fun AdType.size(): CloudXAdViewSize {
    // Throws IllegalStateException for Interstitial, Rewarded, Native or AppOpen, so callers must
    // make sure the type is an AdView first.
    return if (this is AdType.AdView) this.size else error("size() called on non-AdView AdType: $this")
}

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.AdView.Banner -> CloudXAdFormat.BANNER
    AdType.AdView.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.Native -> CloudXAdFormat.NATIVE
    AdType.AppOpen -> CloudXAdFormat.APP_OPEN
}

/**
 * Matches on the format's name and returns null for any format that has no AdType.
 */
internal fun CloudXAdFormat.toAdTypeOrNull(): AdType? = when (name) {
    CloudXAdFormat.BANNER.name -> AdType.AdView.Banner
    CloudXAdFormat.MREC.name -> AdType.AdView.MREC
    CloudXAdFormat.INTERSTITIAL.name -> AdType.Interstitial
    CloudXAdFormat.REWARDED.name -> AdType.Rewarded
    CloudXAdFormat.NATIVE.name -> AdType.Native
    CloudXAdFormat.APP_OPEN.name -> AdType.AppOpen
    else -> null
}
