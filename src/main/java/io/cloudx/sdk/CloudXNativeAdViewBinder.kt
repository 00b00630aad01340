/*
 * Maps a native ad layout and the view ids of its assets for CloudXNativeAdView to inflate and
 * resolve. The Builder takes the layout id up front, gathers asset ids through chained setters,
 * and build() copies them into an immutable binder.
 */
package io.cloudx.sdk

class CloudXNativeAdViewBinder private constructor(
    val layoutResourceId: Int,
    val titleTextViewId: Int,
    val bodyTextViewId: Int,
    val callToActionButtonId: Int,
    val iconImageViewId: Int,
    val mediaContentViewGroupId: Int,
    val optionsContentViewGroupId: Int,
    val advertiserTextViewId: Int,
    val starRatingContentViewGroupId: Int
) {
    class Builder(private val layoutResourceId: Int) {
        /**
         * Every asset id starts at 0, which CloudXNativeAdView treats as unbound, so any setter
         * left uncalled yields a null view.
         */
        private var titleTextViewId = 0
        private var bodyTextViewId = 0
        private var callToActionButtonId = 0
        private var iconImageViewId = 0
        private var mediaContentViewGroupId = 0
        private var optionsContentViewGroupId = 0
        private var advertiserTextViewId = 0
        private var starRatingContentViewGroupId = 0

        fun setTitleTextViewId(id: Int) = apply { titleTextViewId = id }
        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }
        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }
        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }
        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }
        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }
        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }
        fun setStarRatingContentViewGroupId(id: Int) = apply { starRatingContentViewGroupId = id }

        /**
         * Each call snapshots the current ids into a new binder, so later setter calls leave
         * binders already built unchanged.
         */
        fun build() = CloudXNativeAdViewBinder(
            layoutResourceId, titleTextViewId, bodyTextViewId, callToActionButtonId,
            iconImageViewId, mediaContentViewGroupId, optionsContentViewGroupId,
            advertiserTextViewId, starRatingContentViewGroupId
        )
    }
}
