/*
 * Banner view that defers all work until the SDK reports initialization, then validates its ad
 * unit and builds an AdViewManager, which puts banner views into this view through onAdd and
 * onRemove. Until the manager exists, the listener, the revenue listener and the auto-refresh
 * choice are kept in fields and copied onto it when it is created. Placement, custom data and
 * extras are read through lambdas each time the manager needs them. load either goes straight to
 * the manager, reports a stored validation error, fails at once when the SDK is uninitialized, or
 * queues behind initJob.
 */
package io.cloudx.sdk.internal.ads.banner

import android.annotation.SuppressLint
import android.content.Context
import android.view.View

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.validateAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Banner / MREC view. Waits for SDK initialization, validates the ad unit and creates its
 * [AdViewManager], which adds the loaded banner views to this view as children.
 */
@SuppressLint("ViewConstructor")
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.AdView,
) : CloudXAdView(context), CXAdViewContainer {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXAdView", adUnitId)
    /**
     * Owns every coroutine of this view, including initJob and the failure callbacks; cancelling
     * it in destroy drops any of them that have not run yet.
     */
    private val scope = ThreadUtils.createMainScope("CXAdView")
    private var adViewManager: AdViewManager? = null
    /**
     * Read again through a lambda by the queued load after it resumes, so a destroy that happened
     * while it waited is still seen.
     */
    @Volatile private var isDestroyed = false

    // Set when validation found a configuration error for this ad unit
    private var adUnitError: CloudXError? = null

    private var listener: CloudXAdViewListener? = null
    private var placement: String? = null
    private var customData: String? = null
    private val pubBidRequestExtras = PubBidRequestExtras()

    // Auto-refresh state asked for before the manager exists; applied once it is created.
    private var pendingAutoRefresh: Boolean? = null

    /**
     * Created with this view and the shared scope; its isViewable value is handed to the manager,
     * and destroy shuts the tracker down.
     */
    private val viewabilityTracker = createViewabilityTracker(this, scope)

    // Waits for SDK initialization, then validates the ad unit and creates the AdViewManager
    private val initJob = scope.launch {
        // Suspends until an Initialized state appears; if that never happens the job stays
        // suspended until destroy cancels it. The cast only narrows the element type that first
        // returns.
        val initState = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized

        val sdkContext = initState.sdkContext

        when (val result = sdkContext.config.validateAdUnit(adUnitId, adType)) {
            is CXResult.Success -> {
                // Success is the only path that creates a manager, and on it adUnitError stays
                // null, so exactly one of the two ends up set.
                val adUnit = result.value as Config.AdUnit.AdView
                // Placement and custom data are passed as lambdas, so setPlacement or
                // setCustomData calls made after this point still reach later requests; extras are
                // passed as a snapshot function for the same reason.
                adViewManager = sdkContext.adViewManagerFactory
                    .createAdViewManager(
                        context,
                        adUnit,
                        adType,
                        this@CXAdView,
                        viewabilityTracker.isViewable,
                        { placement },
                        { customData },
                        pubBidRequestExtras::snapshot,
                    )
                    .also {
                        it.listener = listener
                        it.revenueListener = revenueListener
                        // Only the last start or stop call made before init survives; for example,
                        // start then stop leaves false, so stopAutoRefresh runs. Null means
                        // neither was called and the manager keeps its own default.
                        when (pendingAutoRefresh) {
                            true -> it.startAutoRefresh()
                            false -> it.stopAutoRefresh()
                            null -> Unit
                        }
                    }
            }

            is CXResult.Failure -> {
                val err = result.error
                // Kept so every later load reports this error at once instead of waiting on init
                // again; no manager is created for this instance.
                adUnitError = err
                logger.e(err.formattedMessage)
            }
        }
    }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            // Forwards the value when the manager exists; otherwise init copies the field over
            // when it creates the manager.
            field = value; adViewManager?.revenueListener = value
        }

    override fun setListener(listener: CloudXAdViewListener?) {
        this.listener = listener
        adViewManager?.listener = listener
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) { pubBidRequestExtras.set(key, value) }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return
        // A stored validation error is checked before the manager. The callback is launched on the
        // scope, so it fires after load returns and is dropped if destroy cancels the scope first.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        adViewManager?.let {
            it.load()
            return
        }
        // Only the Uninitialized state fails at once; any other state with no manager and no error
        // means init is still running, so the load is queued below.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // The queued load re-reads the manager, the error and the destroyed flag through lambdas
        // once initJob is done, because any of them may have changed while it waited.
        scope.launch {
            resolveQueuedLoad(
                CXSdk.instance.initState,
                initJob,
                { adViewManager },
                { adUnitError },
                { isDestroyed },
                { it.load() },
                { listener?.onAdLoadFailed(adUnitId, it) },
                {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("AdViewManager unavailable after initialization")
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger
            )
        }
    }

    override fun startAutoRefresh() {
        if (guardDestroyed(isDestroyed, logger, "startAutoRefresh")) return
        // Before the manager exists, the request is stored in pendingAutoRefresh and applied by
        // init.
        adViewManager?.startAutoRefresh() ?: run { pendingAutoRefresh = true }
    }

    override fun stopAutoRefresh() {
        if (guardDestroyed(isDestroyed, logger, "stopAutoRefresh")) return
        adViewManager?.stopAutoRefresh() ?: run { pendingAutoRefresh = false }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        isDestroyed = true
        listener = null
        // Goes through the setter, so the manager's revenue listener is cleared too before the
        // manager is destroyed.
        revenueListener = null
        adViewManager?.destroy()
        adViewManager = null
        // Cancelling initJob after nulling the manager stops an init that is still waiting from
        // creating a new one.
        initJob.cancel()
        viewabilityTracker.destroy()
        scope.cancel()
    }

    // *** CXAdViewContainer *** //

    override fun onAdd(bannerView: View) {
        // Android views may only be changed on the main thread, so the add is posted there
        // whatever thread the manager calls from.
        ThreadUtils.runOnMain { addView(bannerView) }
    }

    override fun onRemove(bannerView: View) {
        ThreadUtils.runOnMain { removeView(bannerView) }
    }
}
