/*
 * Defines the closed set of events a native wrapper reports, from load through impression, click,
 * close, expiry and revenue.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class NativeWrapperEvent {
    data class NativeAdLoaded(val ad: CloudXAd) : NativeWrapperEvent()
    data class Impression(val ad: CloudXAd) : NativeWrapperEvent()
    data class Click(val ad: CloudXAd) : NativeWrapperEvent()
    data class Closed(val ad: CloudXAd) : NativeWrapperEvent()
    data class Expired(val ad: CloudXAd) : NativeWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : NativeWrapperEvent()
    /**
     * Only this case carries a CloudXError alongside the ad.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : NativeWrapperEvent()
}
