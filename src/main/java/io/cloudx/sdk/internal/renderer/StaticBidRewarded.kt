package io.cloudx.sdk.internal.renderer

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.toCloudXError

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

/**
 * Rewarded ad renderer for Static AdM creatives.
 *
 * Wraps [StaticFullscreenAd] with rewarded-specific behavior:
 * - Tracks loaded state time to enforce 1-hour TTL ([isAdReady] and [show] enforce TTL).
 * - Delivers [CloudXReward] via [CloudXRewardedAdapterListener.onUserRewarded] upon completion.
 *
 * @param context Android [Context]
 * @param adm The ad markup
 * @param reward The reward to deliver when user completes watching
 * @param listener Listener for rewarded ad callbacks
 * @param timeProviderService Service to get current time
 */
internal class StaticBidRewarded(
    context: Context,
    adm: String,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
) : CloudXRewardedAdapter {

    private val staticFullscreenAd: FullscreenAd<FullscreenAd.Listener> = StaticFullscreenAd(
        context = context,
        adm = adm,
        listener = object : FullscreenAd.Listener {
            override fun onLoad() {
                // The TTL clock starts when the creative reports loaded, not when load was
                // requested.
                loadedAtCurrentTime = timeProviderService.currentTime()
                listener.onAdLoaded()
            }

            override fun onLoadError() {
                loadedAtCurrentTime = null
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onShow() {
                listener.onAdDisplayed()
            }

            override fun onShowError() {
                // A failed show leaves nothing reusable, so readiness is cleared before reporting
                // the error.
                loadedAtCurrentTime = null
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onImpression() {
                listener.onAdImpression()
            }

            // The reward is sent once for each completion callback; this class keeps no guard
            // against repeats.
            override fun onComplete() {
                // Deliver reward to user
                listener.onUserRewarded(reward)
            }

            override fun onClick() {
                listener.onAdClicked()
            }

            override fun onHide() {
                loadedAtCurrentTime = null
                listener.onAdHidden()
            }
        },
    )

    /**
     * Timestamp of when the ad was loaded, or null if not loaded.
     */
    private var loadedAtCurrentTime: Long? = null

    override fun load(params: CloudXAdapterLoadParams) {
        staticFullscreenAd.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Check if the ad is ready and not expired
        val error = when {
            loadedAtCurrentTime == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            // The !! holds because the null case is matched by the branch above; when branches are
            // tried in order.
            isLoadedAdExpired(loadedAtCurrentTime!!) -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }
        if (error != null) {
            listener.onAdError(error.toCloudXError())
        } else {
            staticFullscreenAd.show()
        }
        // Cleared on every show attempt, success or error, so a second show without a new load
        // reports not ready instead of replaying the same creative.
        loadedAtCurrentTime = null
    }

    override val isAdReady: Boolean
        get() {
            // The let yields null when nothing is loaded, so "!= false" treats both missing and
            // expired as not ready; only a fresh load returns true.
            if (loadedAtCurrentTime?.let(::isLoadedAdExpired) != false) {
                // Ad is either not loaded or expired
                loadedAtCurrentTime = null
                return false
            }
            return true
        }

    override fun destroy() {
        // Clear readiness before releasing the creative so isAdReady reports false after destroy.
        loadedAtCurrentTime = null
        staticFullscreenAd.destroy()
    }

    /**
     * Checks if the loaded ad has expired based on TTL.
     *
     * @param loadedAt Time the ad was loaded, in milliseconds
     * @return true if the ad has expired, false otherwise
     */
    private fun isLoadedAdExpired(loadedAt: Long): Boolean =
        (timeProviderService.currentTime() - loadedAt).milliseconds >= FULLSCREEN_AD_TTL

    private companion object {
        /**
         * Time-to-live for a loaded fullscreen ad: 1 hour.
         */
        val FULLSCREEN_AD_TTL = 1.hours
    }
}
