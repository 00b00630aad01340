/*
 * Stands in for an interstitial adapter that cannot work. It passes one fixed error to its
 * listener, keeps no ad state of its own, and so has nothing to release on destroy.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

// Placeholder adapter that reports the given error on every load and show attempt.
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError
) :
    CloudXInterstitialAdapter() {

    override fun load(params: CloudXAdapterLoadParams) {
        listener.onAdError(error)
    }

    override fun show(params: CloudXAdapterShowParams) {
        listener.onAdError(error)
    }

    /**
     * Fixed at false, since no load here ever produces an ad.
     */
    override fun isAdReady(): Boolean {
        return false
    }

    override fun destroy() {

    }
}
