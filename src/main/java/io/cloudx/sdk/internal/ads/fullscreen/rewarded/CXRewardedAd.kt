/*
 * A rewarded ad facade that waits for SDK initialization, validates its ad unit against the
 * config, and then hands load, show and listener changes to a manager built by the SDK context.
 * Until that manager exists, load does one of three things: it reports a stored validation error,
 * reports that the SDK is not initialized, or queues the load through resolveQueuedLoad. Show
 * reports failures through onAdDisplayFailed instead. The init coroutine writes rewardedManager
 * and adUnitError, and the public calls read them. Destroy cancels the scope and releases the
 * manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXRewardedAd(
    private val adUnitId: String
) : CloudXRewardedAd {
    private val logger = CXLogger.forAdUnit("CXRewardedAd", adUnitId)
    /**
     * Init work, queued loads and listener callbacks all run in this scope, so cancelling it in
     * destroy also drops callbacks that are still pending.
     */
    private val scope = ThreadUtils.createMainScope("CXRewardedAd")
    private val initJob: Job

    /**
     * Returns false until the init coroutine has built a manager, and again after destroy clears
     * it.
     */
    override fun isAdReady(): Boolean = rewardedManager?.isAdReady() ?: false

    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            rewardedManager?.listener = value
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            rewardedManager?.revenueListener = value
        }

    private var rewardedManager: CloudXRewardedAd? = null
    @Volatile
    private var isDestroyed = false
    private var adUnitError: CloudXError? = null
    /**
     * Parameters can be set before the manager exists. The manager is given the snapshot function
     * itself rather than a copy, so it can take a snapshot whenever it calls it.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    init {
        initJob = scope.launch {
            // Suspends until the first Initialized state arrives, so the cast cannot fail. If that
            // state never arrives, the job stays suspended until destroy cancels it.
            val initState =
                CXSdk.getInstance().initState.first { it is InitializationState.Initialized } as InitializationState.Initialized

            when (val result = validateRewardedAdUnit(initState.sdkContext.config, adUnitId)) {
                is CXResult.Failure -> {
                    // Once this is set, every later load and show reports this error instead of
                    // loading.
                    adUnitError = result.error
                    logger.e(result.error.formattedMessage)
                }

                is CXResult.Success -> {
                    rewardedManager = initState.sdkContext.rewardedManagerFactory
                        .createRewardedManager(
                            result.value,
                            pubBidRequestExtras::snapshot
                        )
                        .apply {
                            // Copies any listeners assigned before initialization finished,
                            // because the setters could not forward them while the manager was
                            // null.
                            listener = this@CXRewardedAd.listener
                            revenueListener = this@CXRewardedAd.revenueListener
                        }
                }
            }
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras[key] = value
    }

    override fun load() {
        logger.i("load()")

        // Returns early when guardDestroyed reports that the ad was destroyed.
        if (guardDestroyed(isDestroyed, logger, "load")) {
            return
        }

        // Delegate to rewardedManager if available
        rewardedManager?.let {
            it.load()
            return
        }

        // Handle adUnitError case
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        // Handle SDK Uninitialized case
        if (CXSdk.getInstance().initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        // Initialization in progress: wait for it, then load or report the failure
        scope.launch {
            // This is reached only while initialization is in progress. The state is passed as
            // lambdas so that the manager, the error and the destroyed flag are read when the wait
            // ends, not when load() is called.
            resolveQueuedLoad(
                initState = CXSdk.getInstance().initState,
                initJob = initJob,
                managerProvider = { rewardedManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { manager -> manager.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "RewardedManager unavailable after initialization"
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger
            )
        }
    }

    override fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        logger.i("show(activity)")

        if (guardDestroyed(isDestroyed, logger, "show")) {
            return
        }

        // If ad unit config failed, return quickly
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.REWARDED,
                        adUnitId = adUnitId,
                        placement = placement
                    ),
                    error
                )
            }
            return
        }

        rewardedManager
            ?.let {
                it.show(activity, placement, customData)
                return
            }

        // Handle SDK not initialized
        if (CXSdk.getInstance().initState.value !is InitializationState.Initialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.REWARDED,
                        adUnitId = adUnitId,
                        placement = placement
                    ), error
                )
            }
            return
        }
    }

    override fun destroy() {
        logger.i("destroy()")

        if (guardDestroyed(isDestroyed, logger, "destroy")) {
            return
        }

        // The flag is set before anything else so that a queued load, which reads isDestroyed
        // through its lambda, sees the destroyed state.
        isDestroyed = true
        initJob.cancel()
        scope.cancel()

        // These go through the custom setters, so the manager's listeners are also cleared before
        // it is destroyed.
        listener = null
        revenueListener = null

        rewardedManager?.destroy()
        rewardedManager = null
    }
}
