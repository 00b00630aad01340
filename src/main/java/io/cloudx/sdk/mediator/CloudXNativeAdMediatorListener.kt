/*
 * Callback interface for native ad mediator events: the loaded CloudXNativeAd or a load failure,
 * then impression, click, expiry and revenue events, each with an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdMediatorListener {
    fun onAdLoaded(nativeAd: CloudXNativeAd, adInfo: CloudXMediatorAdInfo, extras: Bundle)
    /**
     * As with ad views, load failure carries no ad info.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    /**
     * Expiry exists only for native ads; the ad view listener has no such callback.
     */
    fun onAdExpired(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
