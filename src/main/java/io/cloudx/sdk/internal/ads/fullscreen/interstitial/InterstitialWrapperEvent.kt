/*
 * Defines the closed set of internal interstitial ad events: each event carries the CloudXAd it
 * concerns, and only Error also carries a CloudXError.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

// region INTERNAL INTERSTITIAL AD EVENTS
internal sealed class InterstitialWrapperEvent {
    /**
     * Because the class is sealed, a when over these seven subclasses can cover every case without
     * an else branch.
     */
    data class Load(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Show(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Impression(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Click(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Hide(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Error(val ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent()
}
// endregion
