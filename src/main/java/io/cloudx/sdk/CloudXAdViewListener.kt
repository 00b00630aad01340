package io.cloudx.sdk

/**
 * Callbacks of a banner or MREC [CloudXAdView]. Expand and collapse are optional.
 */
public interface CloudXAdViewListener : CloudXAdListener {
    /** The ad opened an expanded view (for example an MRAID expand). */
    public fun onAdExpanded(ad: CloudXAd) {}

    /** The expanded view closed again. */
    public fun onAdCollapsed(ad: CloudXAd) {}
}
