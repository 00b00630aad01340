/*
 * Implements the public app-open ad handle for one ad unit and hands the real work to an
 * AppOpenManager that is built only after SDK initialization finishes. The init block runs on a
 * main scope, waits for the Initialized state, and validates the ad unit against the config. It
 * then either records the error or creates the manager and copies the current listeners onto it.
 * load and show check, in order: whether the handle is destroyed, whether an ad unit error was
 * recorded, whether a manager exists, and then a fallback. destroy cancels the scope and releases
 * the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAppOpenAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXAppOpenAd(private val adUnitId: String) : CloudXAppOpenAd {

    private val logger = CXLogger.forAdUnit("CXAppOpenAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAppOpenAd")
    private val pubBidRequestExtras = PubBidRequestExtras()
    /**
     * Passed to resolveQueuedLoad along with the init state, so a load requested while
     * initialization is running is resolved against this coroutine.
     */
    private val initJob: Job

    private var appOpenManager: AppOpenManager? = null

    /**
     * Written by destroy and read inside the lambdas given to resolveQueuedLoad, so the write has
     * to be visible across threads.
     */
    @Volatile
    private var isDestroyed = false

    /**
     * Set only when validation fails. Once set, load and show report this error and never create
     * or use a manager.
     */
    private var adUnitError: CloudXError? = null

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            // The field is stored even before a manager exists, so the init block can copy it onto
            // the manager when it is created.
            field = value
            appOpenManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            appOpenManager?.revenueListener = value
        }

    init {
        initJob = scope.launch {
            // first suspends until the flow emits an Initialized state. Its predicate guarantees
            // the cast succeeds.
            val initState = CXSdk.instance.initState.first { it is InitializationState.Initialized }
                as InitializationState.Initialized
            val sdkContext = initState.sdkContext
            when (val result = validateAppOpenAdUnit(sdkContext.config, adUnitId)) {
                is CXResult.Failure -> {
                    adUnitError = result.error
                    logger.e(result.error.formattedMessage)
                }

                is CXResult.Success -> {
                    // The extras are read each time the provider lambda is called, so values set
                    // after this point are still included in later requests.
                    appOpenManager = sdkContext.appOpenManagerFactory.createAppOpenManager(
                        result.value,
                        pubBidRequestExtrasProvider = { pubBidRequestExtras.snapshot() },
                    ).apply {
                        listener = this@CXAppOpenAd.listener
                        revenueListener = this@CXAppOpenAd.revenueListener
                    }
                }
            }
        }
    }

    override fun isAdReady(): Boolean {
        // Returns false before initialization completes, after a validation failure and after
        // destroy.
        return appOpenManager?.isAdReady() ?: false
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras[key] = value
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // The failure is launched on the scope, so the listener is called after load returns
        // rather than inside it.
        adUnitError?.also { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        appOpenManager?.also {
            it.load()
            return
        }

        // Uninitialized means there is no initialization in progress to wait for. Any other state
        // that is not yet Initialized falls through to the queued path.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        scope.launch {
            // Lambdas are passed instead of values, so the queued load sees the manager, error and
            // destroyed flag as they are when initialization finishes.
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { appOpenManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "AppOpenManager unavailable after initialization",
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.APP_OPEN
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.also { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        adFormat = adFormat,
                        adUnitId = adUnitId,
                        placement = placement,
                    ),
                    error,
                )
            }
            return
        }

        appOpenManager?.also {
            it.show(activity, placement, customData)
            return
        }

        // Unlike load, show never waits. If the SDK is Initialized but no manager has been created
        // yet, this reports AD_NOT_READY.
        val error = if (CXSdk.instance.initState.value is InitializationState.Initialized)
            CloudXErrorCode.AD_NOT_READY.toCloudXError()
        else
            CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(error.formattedMessage)
        scope.launch {
            listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                error,
            )
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return

        // The flag is set before the scope is cancelled, so any pending guard or queued-load check
        // sees the handle as destroyed.
        isDestroyed = true
        initJob.cancel()
        scope.cancel()

        // Going through the setters also clears the listeners on the manager before it is
        // destroyed.
        listener = null
        revenueListener = null

        appOpenManager?.destroy()
        appOpenManager = null
    }
}
