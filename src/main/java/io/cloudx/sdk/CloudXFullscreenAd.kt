package io.cloudx.sdk

import android.app.Activity

/**
 * The interface for fullscreen ad formats.
 */
public interface CloudXFullscreenAd<T : CloudXFullscreenAdListener> : CloudXDestroyable {

    /**
     * The ad event listener.
     */
    public var listener: T?

    /**
     * Ad revenue event listener.
     */
    public var revenueListener: CloudXAdRevenueListener?

    /**
     * Returns true if the ad is ready to be shown.
     */
    public fun isAdReady(): Boolean

    /**
     * Loads the fullscreen ad. The ad can be shown after the [CloudXFullscreenAdListener.onAdLoaded]
     * callback is received.
     */
    public fun load()

    /**
     * Shows the loaded fullscreen ad.
     *
     * @param activity activity to show the ad on.
     * @param placement Placement name for dynamic ad configuration in the CloudX dashboard.
     * @param customData Optional custom metadata to pass to the ad experience.
     */
    public fun show(
        activity: Activity,
        placement: String?,
        customData: String?,
    )

    /**
     * Shows the loaded fullscreen ad with an optional placement and no custom data.
     */
    public fun show(activity: Activity, placement: String?) {
        // Passes null custom data, so this behaves the same as calling the three-argument show
        // with null.
        show(activity, placement, null)
    }

    /**
     * Shows the loaded fullscreen ad.
     */
    public fun show(activity: Activity) {
        // With no placement and no custom data, the ad runs without any dashboard placement
        // setting.
        show(activity, null, null)
    }

    /**
     * Sets an extra parameter for the unit.
     *
     * @param key Extra parameter key.
     * @param value Extra parameter value. Can be any type or `null` to remove the value.
     */
    public fun setExtraParameter(key: String, value: Any?)
}
