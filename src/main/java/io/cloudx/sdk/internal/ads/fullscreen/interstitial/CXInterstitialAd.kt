/*
 * Public interstitial ad that wraps a manager, which is created only after the SDK reports
 * initialization and the ad unit passes validation. Listeners and extras set early are held here
 * and handed to the manager, which then receives every load and show call directly. Before that,
 * load reports a stored validation error, fails when the SDK is uninitialized, or queues behind
 * initJob. show reports its failures through an UnloadedErrorCloudXAd placeholder. After destroy,
 * every public call stops at the destroyed guard.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXInterstitialAd(
    private val adUnitId: String
) : CloudXInterstitialAd {
    /**
     * Scoped to a single ad unit, so log lines can be traced to their adUnitId.
     */
    private val logger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
    /**
     * Holds initJob and every failure callback; callbacks are launched rather than called
     * directly, so they arrive after load or show has returned.
     */
    private val scope = ThreadUtils.createMainScope("CXInterstitialAd")
    /**
     * Assigned in init, which sits after every other field so all of them are initialized before
     * the launched coroutine can read or write them.
     */
    private val initJob: Job

    /**
     * Returns false before init creates the manager, when validation failed, and after destroy has
     * nulled it.
     */
    override fun isAdReady(): Boolean = interstitialManager?.isAdReady() ?: false

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            // Forwards to the manager when it exists. Otherwise the value stays in the field and
            // is passed on when init creates the manager.
            interstitialManager?.listener = value
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            interstitialManager?.revenueListener = value
        }

    /**
     * Typed as the public CloudXInterstitialAd interface, so this wrapper relies only on that
     * contract and not on the manager class.
     */
    private var interstitialManager: CloudXInterstitialAd? = null
    @Volatile
    private var isDestroyed = false
    /**
     * Set only when validation fails; load and show then report it without waiting for init.
     */
    private var adUnitError: CloudXError? = null
    /**
     * Lives in the wrapper rather than in the manager, so extras set before init are kept.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    init {
        // Waits until the SDK reports Initialized, then validates this ad unit. It sets exactly
        // one of interstitialManager or adUnitError, never both. The job is cancelled on destroy, so a
        // late init cannot create a manager afterwards.
        initJob = scope.launch {
            val initState =
                CXSdk.getInstance().initState.first { it is InitializationState.Initialized } as InitializationState.Initialized

            // Validation uses the config carried by the Initialized state, read once when that
            // state first appears.
            when (val result = validateInterstitialAdUnit(initState.sdkContext.config, adUnitId)) {
                is CXResult.Failure -> {
                    adUnitError = result.error
                    logger.e(result.error.formattedMessage)
                }

                is CXResult.Success -> {
                    // result.value is the validated ad unit. Passing the snapshot function instead
                    // of a copy lets the manager see extras set later.
                    interstitialManager = initState.sdkContext.interstitialManagerFactory
                        .createInterstitialManager(
                            result.value,
                            pubBidRequestExtras::snapshot
                        )
                        .apply {
                            // Listeners assigned before the manager existed are stored only in
                            // this wrapper's fields. Copying them here hands them over once the
                            // manager is created.
                            listener = this@CXInterstitialAd.listener
                            revenueListener = this@CXInterstitialAd.revenueListener
                        }
                }
            }
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        // Extras are read by the manager through snapshot on each bid request. Values set after
        // init therefore still apply to later loads.
        pubBidRequestExtras[key] = value
    }

    override fun load() {
        logger.i("load()")

        // Every public entry point checks this first, so a destroyed ad never reaches the manager
        // or fires new callbacks.
        if (guardDestroyed(isDestroyed, logger, "load")) {
            return
        }

        // Delegate to interstitialManager if available
        interstitialManager?.let {
            // Once the manager exists, adUnitError is null, so checking the manager before the
            // error gives the same outcome as the banner's reverse order.
            it.load()
            return
        }

        // Handle adUnitError case
        adUnitError?.let { error ->
            scope.launch {
                // Launched rather than called, so the listener hears about the failure after load
                // returns and not from inside it.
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
            // Load was called while init is still in progress, so the manager does not exist yet.
            // The queued load waits on initJob and then re-reads the manager, adUnitError and
            // isDestroyed through lambdas, since all three can change before it resumes.
            resolveQueuedLoad(
                initState = CXSdk.getInstance().initState,
                initJob = initJob,
                managerProvider = { interstitialManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { manager -> manager.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "InterstitialManager unavailable after initialization"
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger
            )
        }
    }

    /**
     * Show never waits for init: it uses the manager only if it already exists, and otherwise
     * reports a failure.
     */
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
                // UnloadedErrorCloudXAd stands in because no ad was loaded; it carries the format,
                // the ad unit and the placement given to show.
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.INTERSTITIAL,
                        adUnitId = adUnitId,
                        placement = placement
                    ),
                    error
                )
            }
            return
        }

        interstitialManager
            ?.let {
                // placement and customData go to the manager only on this call; this wrapper does
                // not store them.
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
                        adFormat = CloudXAdFormat.INTERSTITIAL,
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

        // Set first so any queued load sees the destroyed flag and stops. Cancelling the scope
        // also drops failure callbacks that were launched but have not run yet.
        isDestroyed = true
        // Cancelling initJob stops an init that is still waiting on the SDK from creating a
        // manager later.
        initJob.cancel()
        scope.cancel()

        // Clearing these through the setters also nulls them on the manager before it is
        // destroyed.
        listener = null
        revenueListener = null

        // The listeners set through this wrapper were already cleared on the manager above;
        // nulling it afterwards also makes isAdReady return false.
        interstitialManager?.destroy()
        interstitialManager = null
    }
}
