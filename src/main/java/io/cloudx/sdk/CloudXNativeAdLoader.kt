package io.cloudx.sdk

/**
 * There are two load paths. loadAd(adView) is given a view up front. loadAd() only reports through
 * nativeAdListener, and the received CloudXAd must then be passed to render with a
 * CloudXNativeAdView. destroy(ad) releases a single ad and is separate from any destroy inherited
 * from CloudXDestroyable. Values from setExtraParameter go out in auction requests. Values from
 * setLocalExtraParameter stay with the adapters and are never sent to the backend.
 */
interface CloudXNativeAdLoader : CloudXDestroyable {
    /** Native ad loading lifecycle events */
    var nativeAdListener: CloudXNativeAdListener?
    var revenueListener: CloudXAdRevenueListener?

    /**
     * Disables the use of Fullscreen mode for video creatives.
     *
     * @param isVideoFullScreenDisabled `true` if the Fullscreen mode should be disabled.
     */
    var isVideoFullScreenDisabled: Boolean

    /**
     * Controls the default muted state of the video against the current video creative.
     *
     * @param isStartVideoUnmuted `true` would set the video to be played unmuted against the current creative.
     */
    var isStartVideoUnmuted: Boolean

    /**
     * Controls the hiding of media controls (the UI showing if the video is muted or unmuted, and how long until video end)
     *
     * @param isVideoMediaControlsHidden `true` would hide the media controls.
     */
    var isVideoMediaControlsHidden: Boolean

    /**
     * Load a native ad
     *
     * The publisher should then call render with the CloudXAd they received in onNativeAdLoaded
     *
     * @param adView The Native Ad View to load the ad into
     */
    fun loadAd(adView: CloudXNativeAdView)

    /**
     * Load a native ad
     *
     * This will call onNativeAdLoaded when an ad has loaded and has ad content ready for rendering.
     * call render to render it in your own CloudXNativeAdView
     *
     * If an ad has not loaded, onNativeAdLoadFailed will be called.
     */
    fun loadAd()

    /**
     * Render an ad into a Native Ad View
     *
     * @param adView The Native Ad View to render the ad into
     * @param ad The CloudXAd to render
     */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd)

    /**
     * Destroy a native ad
     * This will remove the ad from view (if any) and release any resources it might have used
     *
     * @param ad The CloudXAd to destroy
     */
    fun destroy(ad: CloudXAd)

    /**
     * Set the placement for the current ad
     *
     * A placement string will be passed to bidder adapters, in case the adapters can dynamically
     * manage floors, ad units or other things based on a placement.
     * Can be left null
     *
     * @param placement The placement for the ad
     */
    fun setPlacement(placement: String?)

    /**
     * Set custom data, as provided by the CloudX server and includes necessary adapter specific data
     *
     * The SDK knows how to fill this, so this should be left null
     *
     * @param customData The customData as provided by the CloudX server
     */
    fun setCustomData(customData: String?)

    /**
     * Set an extra parameter with a given key and value
     *
     * These parameters are passed along to adapters in auction requests and ad rendering
     *
     * @param key The key for the parameter
     * @param value The value for the parameter
     */
    fun setExtraParameter(key: String, value: Any?)

    /**
     * Set an extra local parameter with a given key and value
     *
     * These parameters are not passed to backend in auction requests and are used solely for
     * local information for the adapters
     *
     * @param key The key for the parameter
     * @param value The value for the parameter
     */
    fun setLocalExtraParameter(key: String, value: Any?)
}
