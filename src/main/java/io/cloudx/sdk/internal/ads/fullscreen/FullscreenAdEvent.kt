/*
 * Defines the closed set of events a fullscreen ad can report, each carrying the CloudXAd it
 * concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed interface FullscreenAdEvent {
    data class Show(val ad: CloudXAd) : FullscreenAdEvent
    data class Click(val ad: CloudXAd) : FullscreenAdEvent
    data class Hide(val ad: CloudXAd) : FullscreenAdEvent
    data class Impression(val ad: CloudXAd) : FullscreenAdEvent
    data class RevenuePaid(val ad: CloudXAd) : FullscreenAdEvent

    /**
     * Only the error case also carries a CloudXError alongside the ad.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent
}
