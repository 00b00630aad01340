/*
 * Load and click callbacks that every format's listener extends.
 */
package io.cloudx.sdk

/**
 * Callbacks common to every ad format.
 */
public interface CloudXAdListener {
    public fun onAdLoaded(ad: CloudXAd)
    public fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    public fun onAdClicked(ad: CloudXAd)
}
