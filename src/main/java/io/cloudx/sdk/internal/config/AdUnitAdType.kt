package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdType

/** The ad format of this ad unit (the inverse of the check in [validateAdUnit]). */
internal fun Config.AdUnit.toAdType(): AdType = when (this) {
    is Config.AdUnit.AdView.Banner -> AdType.AdView.Banner
    is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.Rewarded -> AdType.Rewarded
    is Config.AdUnit.Native -> AdType.Native
    is Config.AdUnit.AppOpen -> AdType.AppOpen
}
