package io.cloudx.sdk

import android.view.View
import android.view.ViewGroup

/**
 * Content of one loaded native ad. Every asset except mediaContentAspectRatio and isExpired may be
 * null, so a renderer has to skip any absent asset rather than assume all are present.
 */
interface CloudXNativeAd {
    val advertiser: String?
    val body: String?
    val callToAction: String?
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?
    val mediaView: View?
    val optionsView: View?
    val mediaContentAspectRatio: Float
    val starRating: Double?
    val title: String?
    val isExpired: Boolean

    /**
     * Prepares this native ad for user interaction by binding it to the provided views and container.
     * @param clickableViews A list of views that should be clickable.
     * @param container The ad view container.
     * @return `true` if preparation was successful, `false` otherwise.
     */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean

    /**
     * Returns whether this ad contains video content.
     */
    val isVideoContent: Boolean get() = false

    /**
     * Returns the video duration, if applicable.
     */
    val videoDuration: Double get() = 0.0
}
