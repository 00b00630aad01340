package io.cloudx.sdk

/**
 * Only onNativeAdExpired and onNativeAdClosed have empty defaults, so an implementer must supply
 * the load, load-failure and click callbacks. The adView passed to onNativeAdLoaded may be null.
 */
interface CloudXNativeAdListener {
    /**
     * Called when a native ad is successfully loaded and ready for display.
     *
     * @param adView The actual native ad view to attach and display in your layout.
     * @param ad The native ad data object containing the ad's content and metadata.
     */
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)

    /**
     * Called when a native ad fails to load for any reason.
     *
     * @param adUnitId The ad unit ID that failed to deliver an ad.
     * @param error Error details indicating why the ad failed to load.
     */
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)

    /**
     * Called when the user clicks on the native ad.
     *
     * @param ad The native ad data object that was clicked.
     */
    fun onNativeAdClicked(ad: CloudXAd)

    /**
     * Called when the native ad has expired and should no longer be displayed.
     *
     * @param ad The expired native ad
     */
    fun onNativeAdExpired(ad: CloudXAd) {}

    /**
     * Called when the user closes and dismisses the ad.
     *
     * @param ad The closed ad.
     */
    fun onNativeAdClosed(ad: CloudXAd) {}
}
