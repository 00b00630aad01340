/*
 * Declares the callbacks a native ad adapter uses to report a loaded ad, impressions, clicks,
 * closes and expiry; errors go through the inherited error listener.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXNativeAd

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    /**
     * Only onAdClosed and onAdExpired have empty default bodies, so an implementer must override
     * the other three; every extraInfo defaults to null.
     */
    fun onAdClosed(extraInfo: Bundle? = null) { /* no-op */ }
    fun onAdExpired(extraInfo: Bundle? = null) { /* no-op */ }
}
