/*
 * Closed set of events an interstitial adapter wrapper reports: load, show, impression, click,
 * hide, or an error.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

sealed class InterstitialAdapterWrapperEvent {
    object Load : InterstitialAdapterWrapperEvent()
    object Show : InterstitialAdapterWrapperEvent()
    object Impression : InterstitialAdapterWrapperEvent()
    object Click : InterstitialAdapterWrapperEvent()
    object Hide : InterstitialAdapterWrapperEvent()
    /**
     * Only variant that carries data, the CloudXError describing the failure; the others are
     * singletons.
     */
    data class Error(val error: CloudXError) : InterstitialAdapterWrapperEvent()
}
