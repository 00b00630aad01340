/*
 * Adapts an App Open adapter listener so it can be used wherever an interstitial adapter listener
 * is expected. The returned object forwards each of the six callbacks to the original listener
 * with the same arguments.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Bridges a [CloudXAppOpenAdapterListener] into the [CloudXInterstitialAdapterListener] shape
 * by forwarding every callback unchanged.
 */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener {
    // Captures the receiver first, because inside the anonymous object below `this` refers to the
    // new interstitial listener, not the App Open one.
    val appOpenListener = this
    return object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) = appOpenListener.onAdLoaded(extraInfo)
        override fun onAdDisplayed(extraInfo: Bundle?) = appOpenListener.onAdDisplayed(extraInfo)
        override fun onAdImpression(extraInfo: Bundle?) = appOpenListener.onAdImpression(extraInfo)
        override fun onAdClicked(extraInfo: Bundle?) = appOpenListener.onAdClicked(extraInfo)
        override fun onAdHidden(extraInfo: Bundle?) = appOpenListener.onAdHidden(extraInfo)
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = appOpenListener.onAdError(error, extraInfo)
    }
}
