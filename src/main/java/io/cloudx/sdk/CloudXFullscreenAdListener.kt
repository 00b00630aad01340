package io.cloudx.sdk

/**
 * Universal fullscreen(interstitial/rewarded) ad event listener.
 */
public interface CloudXFullscreenAdListener : CloudXAdListener {

    /**
     * Triggered when an ad is displayed.
     *
     * @param cloudXAd The instance of the ad containing any relevant data about its properties.
     */
    public fun onAdDisplayed(cloudXAd: CloudXAd)

    /**
     * Triggered when an ad is tried to display, but failed.
     *
     * @param cloudXAd The instance of the ad containing any relevant data about its properties.
     * @param cloudXError The error object with information about an ad error.
     */
    public fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)

    /**
     * Triggered when an ad is hidden and no longer on the screen.
     *
     * The app can resume any paused operations during this event.
     *
     * @param cloudXAd The instance of the ad containing any relevant data about its properties.
     */
    public fun onAdHidden(cloudXAd: CloudXAd)
}
