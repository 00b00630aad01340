/*
 * Supplies the CloudXNativeAdViewBinder setups for native ads placed in banner-sized slots, each
 * built from its own layout resource. All three use the same cloudx_nib_* view ids, so code
 * binding the ad sees the same ids whichever layout is inflated. They differ only in which views
 * they register: compactVisibleMedia registers no icon, and mrec adds a body text view to the
 * compact set.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R

/**
 * Builds the view binders for native ads shown in banner slots, one per slot size, reusing the
 * same view ids across both layouts.
 */
internal object NativeInAdViewBinders {

    /**
     * Compact slot: title, call to action, icon, media and options, without body text.
     */
    fun compact(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()

    /**
     * 320x50 for networks that need their media view visible: the media slot takes the icon's
     * place.
     */
    fun compactVisibleMedia(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact_media)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()

    /**
     * Same as compact, plus a body text view.
     */
    fun mrec(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setBodyTextViewId(R.id.cloudx_nib_body)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()
}
