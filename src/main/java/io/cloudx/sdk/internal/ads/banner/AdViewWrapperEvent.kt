package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events raised by a banner ad view wrapper; each carries the ad it concerns, and Error also
 * carries the failure, so one ad may raise several events.
 */
internal sealed class AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Show(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Click(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Hide(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Expanded(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Collapsed(val ad: CloudXAd) : AdViewWrapperEvent()

    data class Error(val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
}
