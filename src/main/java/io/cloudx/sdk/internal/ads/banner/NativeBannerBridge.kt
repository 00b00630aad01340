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
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.toCloudXError

/**
 * [CloudXAdViewAdapter] that wraps a native ad adapter factory and
 * surfaces the result through the standard banner / MREC layout.
 *
 * Lifecycle delegation:
 * - [load] creates a native adapter via the factory and translates its
 *   `onNativeAdLoaded` into an `onAdLoaded(adView)` by hosting the ad in a
 *   [CloudXNativeAdView].
 * - [destroy] destroys the inner native adapter and drops the reference.
 *
 * Protocol translation (native fields → view):
 * - Sets the concrete subview's text / icon / mediaView from the native ad.
 * - Registers title, body, call-to-action and icon views as clickable views
 *   through [CloudXNativeAd.prepareForInteraction].
 *
 * Every listener callback from the inner native adapter is forwarded on the
 * main thread, posting to the main looper when it arrives on another thread.
 */
internal class NativeBannerBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    private var nativeAdapter: CloudXNativeAdAdapter? = null
    /**
     * Created lazily, so no Handler is built unless a callback arrives off the main thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private fun runOnMain(block: () -> Unit) {
        // Callbacks already on the main thread run at once rather than being posted, which keeps
        // their order relative to the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val listener = adViewParams.listener

        val nativeAdapterListener = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                runOnMain {
                    val binder = selectBinder(adViewParams.adViewSize)
                    val host = CloudXNativeAdView(adViewParams.context, binder)
                    populateAssets(host, nativeAd)
                    // Register the host for interaction; the clickable views
                    // route touches to the native-ad click handler.
                    val clickable = listOfNotNull(
                        host.titleView,
                        host.bodyView,
                        host.callToActionView,
                        host.iconView,
                    )
                    // A false return fails the load instead: onAdLoaded is never called with a
                    // host whose views were not registered for clicks.
                    val registered = nativeAd.prepareForInteraction(clickable, host)
                    if (registered) {
                        listener.onAdLoaded(host, extraInfo)
                    } else {
                        adViewParams.logger.e("Native ad failed to register for interaction")
                        listener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad failed to register for interaction"),
                        )
                    }
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // One native impression is reported to the ad view listener as both a display and
                // an impression, always in that order.
                runOnMain {
                    listener.onAdDisplayed(extraInfo)
                    listener.onAdImpression(extraInfo)
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                runOnMain { listener.onAdClicked(extraInfo) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                runOnMain { listener.onAdHidden(extraInfo) }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                // Expiry has no ad view counterpart, so it reaches the listener as an internal
                // adapter error carrying the same extras.
                runOnMain {
                    listener.onAdError(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad expired"),
                        extraInfo,
                    )
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                runOnMain { listener.onAdError(error, extraInfo) }
            }
        }

        val nativeParams = buildNativeParams(nativeAdapterListener)
        val adapter = nativeFactory.create(nativeParams)
        adapter.load(params)
        // The adapter is stored only after load returns, so a destroy that runs during load finds
        // no inner adapter to destroy.
        nativeAdapter = adapter
    }

    override fun onAttachedToAdViewContainer() {
        nativeAdapter?.onAttachedToAdViewContainer()
    }

    /**
     * Clearing the field makes a second destroy, or a later attach, do nothing.
     */
    override fun destroy() {
        nativeAdapter?.destroy()
        nativeAdapter = null
    }

    /**
     * Any size other than standard, including custom sizes, gets the MREC layout.
     */
    @VisibleForTesting
    internal fun selectBinder(size: CloudXAdViewSize): CloudXNativeAdViewBinder =
        if (size == CloudXAdViewSize.Standard) NativeInAdViewBinders.compact() else NativeInAdViewBinders.mrec()

    private fun buildNativeParams(listener: CloudXNativeAdAdapterListener): CloudXNativeAdAdapterParams {
        // Mark the extras so partner adapters can tell the native ad is
        // rendered inside an ad view slot of the given size.
        val extras = Bundle(adViewParams.serverExtras).apply {
            // Only the standard banner size gets this flag; other sizes such as MREC carry just
            // the local extras.
            if (adViewParams.adViewSize == CloudXAdViewSize.Standard) {
                putBoolean(KEY_IS_NATIVE_BANNER, true)
            }
        }

        // On a key clash, the map on the right of + wins, so these values replace any the caller
        // supplied under the same keys.
        val localExtras = adViewParams.localExtras + mapOf(
            KEY_IS_NATIVE_IN_AD_VIEW to true,
            KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
            KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
        )

        return AdapterParamsFactory.createNativeParams(
            adViewParams.context,
            adViewParams.adUnitId,
            adViewParams.adm,
            extras,
            localExtras,
            listener,
            "NativeInBannerBridge",
        )
    }

    private fun populateAssets(view: CloudXNativeAdView, ad: CloudXNativeAd) {
        view.titleView?.text = ad.title
        view.bodyView?.text = ad.body
        view.advertiserView?.text = ad.advertiser
        (view.callToActionView as? TextView)?.text = ad.callToAction

        // Icon: hide the icon slot when no icon could be bound.
        val iconBound = NativeImageAssetBinder.bind(view.iconView, ad.icon)
        // Only the visibility is changed, and only when binding fails; the icon view still stays
        // in the clickable list.
        if (!iconBound) view.iconView?.visibility = View.GONE

        // Media view: the ad exposes a single composite media view; reparent it
        // into the host's media content group if one exists.
        ad.mediaView?.let { media ->
            reparent(media, view.mediaContentViewGroup)
        }

        // Optional "ad label" overlay (AdChoices-equivalent).
        ad.optionsView?.let { optionsView ->
            reparent(optionsView, view.optionsContentViewGroup)
        }
    }

    /**
     * With no target group, the view is left where it is and nothing is removed from its current
     * parent.
     */
    private fun reparent(child: View, target: android.view.ViewGroup?) {
        if (target == null) return
        (child.parent as? android.view.ViewGroup)?.removeView(child)
        // Clearing the target first leaves the reparented view as its only child, even when the
        // same host is filled again.
        target.removeAllViews()
        target.addView(child)
    }

    companion object {
        /** Hint key read by partner adapters. Present when the ad view size is the standard banner. */
        const val KEY_IS_NATIVE_BANNER: String = "is_native_banner"

        /** Hint key; set to `true` when the native ad is routed through the CloudXAdView bridge. */
        const val KEY_IS_NATIVE_IN_AD_VIEW: String = "cloudx_is_native_in_ad_view"

        /**
         * Width and height are taken from the ad view size, in the same units as its w and h.
         */
        const val KEY_CONTAINER_TARGET_WIDTH: String = "cloudx_container_target_width"
        const val KEY_CONTAINER_TARGET_HEIGHT: String = "cloudx_container_target_height"
    }
}
