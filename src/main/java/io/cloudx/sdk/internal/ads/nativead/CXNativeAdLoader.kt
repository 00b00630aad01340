/*
 * Loads and renders native ads by handing the work to a NativeManager, which exists only after SDK
 * initialization completes and the ad unit passes validation. initJob waits on the main-thread
 * scope for the Initialized state, then either builds the manager or records the validation error.
 * The manager gets lambdas, not values, so placement, custom data, bid extras and local extras are
 * read fresh each time it asks. Loads made before the manager exists either fail at once or wait
 * for initJob to finish. After destroy() cancels the scope, load, render and destroy calls are
 * stopped by guardDestroyed.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * adUnitId is used for logging and validation, and it is the id reported in every failure
 * callback.
 */
internal class CXNativeAdLoader(
    private val adUnitId: String,
) : CloudXNativeAdLoader {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)
    /**
     * initJob and the deferred failure callbacks run in this scope, so destroy() stops all of them
     * by cancelling it.
     */
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")
    /**
     * Stays null until initJob validates the unit successfully, and is set back to null by
     * destroy().
     */
    private var nativeManager: NativeManager? = null
    @Volatile private var isDestroyed = false

    // Set when validation found a configuration error for this ad unit
    private var adUnitError: CloudXError? = null

    private var placement: String? = null
    private var customData: String? = null

    private val pubBidRequestExtras = PubBidRequestExtras()

    /**
     * A ConcurrentHashMap cannot hold null values, so setLocalExtraParameter removes the key when
     * given null.
     */
    private val adapterLocalExtras = ConcurrentHashMap<String, Any>()

    // Waits for SDK initialization, then validates the ad unit and creates the NativeManager
    private val initJob = scope.launch {
        // Suspends until the first Initialized state arrives; the cast cannot fail because the
        // predicate only accepts that type.
        val initState = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized

        val sdkContext = initState.sdkContext

        when (val result = validateNativeAdUnit(sdkContext.config, adUnitId)) {
            is CXResult.Success -> {
                // The accessors are lambdas, so a later setPlacement, setCustomData or flag change
                // still reaches requests the manager builds.
                nativeManager = sdkContext.nativeManagerFactory
                    .createNativeManager(
                        result.value,
                        { placement },
                        { customData },
                        pubBidRequestExtras::snapshot,
                        { buildAdapterLocalExtras() }
                    )
                    .also {
                        // Copies any listeners set before the manager existed; later changes are
                        // forwarded by the property setters.
                        it.nativeAdListener = nativeAdListener
                        it.revenueListener = revenueListener
                    }
            }

            is CXResult.Failure -> {
                val err = result.error
                adUnitError = err
                logger.e(err.formattedMessage)
            }
        }
    }

    override var nativeAdListener: CloudXNativeAdListener? = null
        set(value) {
            // If the manager is not built yet, only the field is stored, and initJob copies it
            // over later.
            field = value; nativeManager?.nativeAdListener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value; nativeManager?.revenueListener = value
        }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    // Ad option flags — read via buildAdapterLocalExtras()
    @Volatile override var isVideoFullScreenDisabled: Boolean = false
    @Volatile override var isStartVideoUnmuted: Boolean = false
    @Volatile override var isVideoMediaControlsHidden: Boolean = false


    override fun loadAd() {
        logger.i("loadAd()")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView = null)
    }

    override fun loadAd(adView: CloudXNativeAdView) {
        logger.i("loadAd(adView)")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView)
    }

    override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        logger.i("render()")
        if (guardDestroyed(isDestroyed, logger, "render")) return
        val manager = nativeManager
        if (manager != null) {
            manager.render(adView, ad)
        } else {
            // A render with no manager is reported through the load-failed callback, called
            // directly on the caller's thread.
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called before ad loaded or SDK initialized")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
        }
    }

    override fun destroy(ad: CloudXAd) {
        logger.i("destroy(ad)")
        if (guardDestroyed(isDestroyed, logger, "destroy(ad)")) return
        // nativeManager may be null if initJob is still running — if so, there is nothing to clean up yet
        nativeManager?.destroyAd(ad) ?: logger.w("destroy(ad) called but NativeManager not yet available — nothing to clean up")
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // The flag is set first because the queued-load path reads isDestroyed through the lambda
        // passed to resolveQueuedLoad.
        isDestroyed = true
        // These go through the setters, so the listeners are also cleared on the manager before it
        // is destroyed.
        nativeAdListener = null
        revenueListener = null
        nativeManager?.destroy()
        nativeManager = null
        initJob.cancel()
        scope.cancel()
    }

    override fun setExtraParameter(key: String, value: Any?) { pubBidRequestExtras.set(key, value) }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        // Keys that are empty or only whitespace are dropped, because isBlank() is true for them.
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        // Passing null deletes the entry, so a caller can undo an earlier setting.
        if (value == null) adapterLocalExtras.remove(key) else adapterLocalExtras[key] = value
    }

    /**
     * Merges the local extras with the current ad option flags.
     * Passed to the NativeManager as a lambda, so the flags are read
     * whenever the extras are requested.
     */
    internal fun buildAdapterLocalExtras(): Map<String, Any> {
        val flags = mutableMapOf<String, Any>()
        if (isVideoFullScreenDisabled) flags[KEY_VIDEO_FULLSCREEN_DISABLED] = true
        if (isStartVideoUnmuted) flags[KEY_START_VIDEO_UNMUTED] = true
        if (isVideoMediaControlsHidden) flags[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] = true
        // The result is a copy, and the flags are added last, so they override same-key entries.
        // Example: a local extra "video_start_unmuted" = false becomes true when
        // isStartVideoUnmuted is true, but stays false when the flag is false, because false flags
        // are left out rather than written.
        return HashMap(adapterLocalExtras).also { it.putAll(flags) }
    }

    // *** Internal *** //

    private fun loadInternal(adView: CloudXNativeAdView?) {
        // A validation error fails every load. The callback is launched rather than called
        // directly, so it never runs inside loadAd().
        adUnitError?.let { error ->
            scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) }
            return
        }
        // Fast path once initialization has produced a manager.
        if (nativeManager != null) {
            nativeManager?.load(adView)
            return
        }
        // Uninitialized means no initialization is under way, so waiting on initJob could hang;
        // the load fails now instead.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) }
            return
        }

        // SDK is initializing or initialized: wait for initJob to resolve, then load or report error.
        scope.launch {
            // The function receives the init state, initJob, accessors for manager, error and
            // destroyed flag, and callbacks for load, reported error and a missing manager.
            resolveQueuedLoad(
                CXSdk.instance.initState,
                initJob,
                { nativeManager },
                { adUnitError },
                { isDestroyed },
                { it.load(adView) },
                { nativeAdListener?.onNativeAdLoadFailed(adUnitId, it) },
                {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("NativeManager unavailable after initialization")
                    logger.e(error.formattedMessage)
                    nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                },
                logger
            )
        }
    }

    /**
     * These are the keys under which enabled ad option flags are added to the adapter local
     * extras.
     */
    companion object {
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }
}
