package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeAdmParser
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.toCloudXError

/**
 * Adapter that bridges a native ad into a [CloudXAdViewAdapter] for in-banner rendering.
 *
 * Loads the ad through a [CloudXNativeAdAdapter], then builds a [CloudXNativeAdView],
 * populates its assets, registers it for interaction and hands it to the banner listener
 * as a plain [View].
 *
 * - `320x50` (standard) uses [NativeInAdViewBinders.compactVisibleMedia] when
 *   [KEY_REQUIRES_VISIBLE_MEDIA_VIEW] is set in the extra info, otherwise
 *   [NativeInAdViewBinders.compact]; other sizes use [NativeInAdViewBinders.mrec].
 * - Video native creatives are rejected in the `320x50` slot.
 * - [onAttachedToAdViewContainer] and [destroy] are forwarded to the native adapter.
 * - [KEY_REQUIRES_VISIBLE_MEDIA_VIEW] is used for binder selection and stripped from the
 *   extra info before it is forwarded on load.
 */
internal class NativeAdViewBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    private var nativeAdapter: CloudXNativeAdAdapter? = null

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private fun runOnMain(block: () -> Unit) {
        // Runs inline when already on the main thread, so a callback made on the main looper
        // reaches the banner listener synchronously; from any other thread it is posted and
        // delivered later in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val publicListener = adViewParams.listener

        val bridgeListener: CloudXNativeAdAdapterListener = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                runOnMain {
                    // Strip the internal routing key before the extras reach the banner listener.
                    val displayExtras = forwardExtraInfo(extraInfo)
                    // Video native creatives are not supported in the 320x50 slot.
                    if (adViewParams.adViewSize == CloudXAdViewSize.Standard && isVideoNative(nativeAd)) {
                        // The error carries the stripped extras, the same ones the success path
                        // passes on.
                        adViewParams.logger.e(VIDEO_IN_STANDARD_SLOT_MESSAGE)
                        publicListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(VIDEO_IN_STANDARD_SLOT_MESSAGE),
                            displayExtras,
                        )
                        // Returns before any view is built, so a rejected video creative never
                        // creates or registers a CloudXNativeAdView.
                        return@runOnMain
                    }
                    // Binder selection reads the unstripped extras.
                    val binder = selectBinder(adViewParams.adViewSize, extraInfo)
                    val adView = CloudXNativeAdView(adViewParams.context, binder)
                    populateAssets(adView, nativeAd)

                    // Registration comes last so the clickable list reflects the slots after asset
                    // population. A false result reports an error with null extras, so the
                    // stripped extras reach the listener only on success.
                    if (nativeAd.prepareForInteraction(buildClickableViews(adView), adView)) {
                        publicListener.onAdLoaded(adView, displayExtras)
                    } else {
                        adViewParams.logger.e("Native ad failed to register for interaction")
                        publicListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                "Native ad failed to register for interaction"
                            ),
                            null,
                        )
                    }
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                runOnMain {
                    // One native impression fires both displayed and impression on the banner
                    // listener, always in that order.
                    publicListener.onAdDisplayed(extraInfo)
                    publicListener.onAdImpression(extraInfo)
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                runOnMain { publicListener.onAdClicked(extraInfo) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                runOnMain { publicListener.onAdHidden(extraInfo) }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                runOnMain {
                    // Expiry has no dedicated banner callback, so it is reported as an internal
                    // error and keeps the original extras.
                    publicListener.onAdError(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad expired"),
                        extraInfo,
                    )
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                runOnMain { publicListener.onAdError(error, extraInfo) }
            }
        }

        val nativeParams = buildNativeParams(bridgeListener)
        val native = nativeFactory.create(nativeParams)
        native.load(params)
        // The adapter is stored only after load returns. If load calls back synchronously, destroy
        // or onAttachedToAdViewContainer during that call still see the previous value.
        nativeAdapter = native
    }

    // Forwards the view-container attachment to the native adapter.
    override fun onAttachedToAdViewContainer() {
        nativeAdapter?.onAttachedToAdViewContainer()
    }

    override fun destroy() {
        nativeAdapter?.destroy()
        // Cleared so a second destroy, or a later attach, does nothing.
        nativeAdapter = null
    }

    /**
     * Returns [extraInfo] with the internal [KEY_REQUIRES_VISIBLE_MEDIA_VIEW] key removed.
     * When the key is absent the original (nullable) bundle is returned as-is.
     */
    @VisibleForTesting
    internal fun forwardExtraInfo(extraInfo: Bundle?): Bundle? {
        // A null bundle or one without the key is returned unchanged, so no copy is made in the
        // common case.
        if (extraInfo == null || !extraInfo.containsKey(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)) {
            return extraInfo
        }
        // Copies before removing so the caller's bundle keeps the key, which selectBinder still
        // reads after stripping.
        return Bundle(extraInfo).apply { remove(KEY_REQUIRES_VISIBLE_MEDIA_VIEW) }
    }

    /**
     * `320x50` -> the compact recipe ([NativeInAdViewBinders.compactVisibleMedia] when a
     * visible media view is required, else [NativeInAdViewBinders.compact]); any other size
     * -> [NativeInAdViewBinders.mrec].
     */
    @VisibleForTesting
    internal fun selectBinder(
        adViewSize: CloudXAdViewSize,
        extraInfo: Bundle?,
    ): CloudXNativeAdViewBinder = if (adViewSize == CloudXAdViewSize.Standard) {
        // A missing bundle, a missing key or a non-boolean value all count as false and give the
        // plain compact binder.
        if (extraInfo?.getBoolean(KEY_REQUIRES_VISIBLE_MEDIA_VIEW, false) == true) {
            NativeInAdViewBinders.compactVisibleMedia()
        } else {
            NativeInAdViewBinders.compact()
        }
    } else {
        NativeInAdViewBinders.mrec()
    }

    /**
     * Builds the interactive view list from the title, body, CTA, icon and media container
     * slots that the binder actually created.
     */
    @VisibleForTesting
    internal fun buildClickableViews(adView: CloudXNativeAdView): List<View> = listOfNotNull(
        adView.titleView,
        adView.bodyView,
        adView.callToActionView,
        adView.iconView,
        adView.mediaContentViewGroup,
    )

    private fun buildNativeParams(listener: CloudXNativeAdAdapterListener): CloudXNativeAdAdapterParams {
        // The 320x50 slot marks the request as a native banner.
        val nativeServerExtras = Bundle(adViewParams.serverExtras).apply {
            if (adViewParams.adViewSize == CloudXAdViewSize.Standard) {
                putBoolean(KEY_IS_NATIVE_BANNER, true)
            }
        }
        // Tag the load as in-ad-view and forward the resolved container size.
        val localExtras = adViewParams.localExtras + mapOf(
            KEY_IS_NATIVE_IN_AD_VIEW to true,
            KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
            KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
        )
        return AdapterParamsFactory.createNativeParams(
            context = adViewParams.context,
            adUnitId = adViewParams.adUnitId,
            adm = adViewParams.adm,
            serverExtras = nativeServerExtras,
            localExtras = localExtras,
            listener = listener,
            component = "NativeInBannerBridge",
        )
    }

    /**
     * Fills the binder's slots from [ad]: text assets, CTA visibility, icon, media view and
     * options view, then records [ad] as the rendered ad on [adView].
     */
    @VisibleForTesting
    internal fun populateAssets(adView: CloudXNativeAdView, ad: CloudXNativeAd) {
        adView.titleView?.apply {
            text = ad.title
        }
        adView.bodyView?.apply {
            text = ad.body
        }
        adView.advertiserView?.apply {
            text = ad.advertiser
        }
        (adView.callToActionView as? TextView)?.apply {
            text = ad.callToAction
        }
        // A blank CTA keeps its slot hidden.
        adView.callToActionView?.visibility = if (ad.callToAction.isNullOrBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Icon: a missing/failed bitmap keeps the slot hidden.
        val iconBound = NativeImageAssetBinder.bind(adView.iconView, ad.icon)
        // Hides the icon only on failure. A bound icon keeps whatever visibility the binder gave
        // it.
        if (!iconBound) {
            adView.iconView?.visibility = View.GONE
        }

        val mediaView = ad.mediaView
        val mediaContentViewGroup = adView.mediaContentViewGroup
        // If the ad has media but the binder made no media container, the media view is left where
        // it is.
        if (mediaView != null && mediaContentViewGroup != null) {
            mediaContentViewGroup.removeAllViews()
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            mediaContentViewGroup.addView(mediaView)
        } else if (mediaContentViewGroup != null) {
            // No media view: clear and hide the media container.
            mediaContentViewGroup.removeAllViews()
            // Only the no-media branch changes visibility. The media branch does not set the
            // container to VISIBLE.
            mediaContentViewGroup.visibility = View.GONE
        }

        // An options view with no target slot is left untouched.
        ad.optionsView?.let { reparent(it, adView.optionsContentViewGroup) }

        // Called after every slot is filled, so the recorded ad matches what is displayed.
        adView.renderedNativeAd = ad
    }

    /**
     * Moves [child] into [target], detaching it from its previous parent first. Does nothing
     * when [target] is null.
     */
    private fun reparent(child: View, target: ViewGroup?) {
        // A null target leaves the child attached to its current parent.
        if (target == null) return
        (child.parent as? ViewGroup)?.removeView(child)
        // Clears the target after detaching the child, so a child already inside the target ends
        // up as its only view.
        target.removeAllViews()
        target.addView(child)
    }

    /**
     * True when the native ad reports video content or its markup contains a video asset.
     */
    private fun isVideoNative(nativeAd: CloudXNativeAd): Boolean =
        nativeAd.isVideoContent || NativeAdmParser.hasVideoAsset(adViewParams.adm)

    internal companion object {
        /** Set on the native server extras for the 320x50 slot. */
        const val KEY_IS_NATIVE_BANNER = "is_native_banner"

        private const val VIDEO_IN_STANDARD_SLOT_MESSAGE =
            "Video native creative not supported in 320x50 slot"

        /** Extra-info flag selecting the compact visible-media binder for 320x50. */
        const val KEY_REQUIRES_VISIBLE_MEDIA_VIEW = "cloudx_requires_visible_media_view"

        /** Local-extras tag marking a native load rendered inside an ad view. */
        const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"

        /** Target container width/height forwarded into the native local extras. */
        const val KEY_CONTAINER_TARGET_WIDTH = "cloudx_container_target_width"
        const val KEY_CONTAINER_TARGET_HEIGHT = "cloudx_container_target_height"
    }
}
