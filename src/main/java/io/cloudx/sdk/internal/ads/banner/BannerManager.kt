package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlin.time.TimeSource

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class BannerManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<BannerAdapterWrapper>,
    bannerVisibility: StateFlow<Boolean>,
    private val refreshSeconds: Int,
    autoRefreshDisabled: Boolean = false,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val optimisticLoadingEnabled: Boolean = false,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    private val logger: CloudXLogger =
        CXLogger.forAdUnit(BannerManager::class.java.simpleName, adUnitId)
    private val scope = ThreadUtils.createMainScope(BannerManager::class.java.simpleName)

    // SuspendableTimer-based refresh
    private val refreshDelayMillis = TimeUnit.SECONDS.toMillis(refreshSeconds.toLong())
    private val bannerRefreshTimer = BannerSuspendableTimer(
        bannerVisibility = bannerVisibility,
        inAppFilterEnabled = !autoRefreshDisabled, // In-app filter enabled when NOT disabled
    )
    private var refreshJob: Job? = null

    // Event observation management for current banner
    private var eventObserverJob: Job? = null
    private var currentBanner: BannerAdapterWrapper? = null

    // Background creative completion for optimistic loads. Non-null while a fired optimistic
    // load's creative is still materializing in the background; cancelled by destroy() and
    // startAutoRefresh(), and superseded by startRefreshLoop(). Lives independently from refreshJob
    // because loadBanner() returns before the creative resolves.
    private var optimisticJob: Job? = null

    // Start time of the current load; the metric is emitted at terminal load stages.
    private val loadStartTimeMs = java.util.concurrent.atomic.AtomicLong(0L)

    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    init {
        // Start refresh loop if auto-refresh is not disabled
        if (!autoRefreshDisabled) {
            startRefreshLoop()
        }
    }

    fun load() {
        // While auto-refresh is on, the timer loop owns loading, so manual loads are ignored.
        if (bannerRefreshTimer.isAutoRefreshEnabled) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
        } else {
            // Only the first load() since the last recorded metric sets the start time;
            // getAndSet(0) in recordMethodLoad clears it, so one MethodLoad is emitted per start.
            // Loads that run while it is 0 emit none.
            loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
            startRefreshLoop()
        }
    }

    /** Enables automatic ad refresh via timer. Starts the refresh loop if it is not already running. */
    fun startAutoRefresh() {
        logger.i("Starting auto-refresh")
        optimisticJob?.cancel()
        optimisticJob = null
        bannerRefreshTimer.resume()
        // A running loop is left alone, because restarting it would trigger an immediate extra
        // load.
        if (refreshJob?.isActive != true) {
            startRefreshLoop()
        }
    }

    /** Stops auto-refresh timer. Existing ad remains visible; future ads won't auto-load. */
    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }

    /**
     * Cancels any running refresh and optimistic jobs and starts a new loop that loads a banner
     * immediately, then reloads after each refresh interval.
     */
    internal fun startRefreshLoop() {
        // Both jobs are cancelled before relaunching, so only one loop and one background creative
        // job exist at a time.
        refreshJob?.cancel()
        optimisticJob?.cancel()
        optimisticJob = null
        refreshJob = scope.launch {
            ensureActive()

            // Load first banner immediately without delay
            var lastLoadTime = TimeSource.Monotonic.markNow()
            loadBanner()

            // Main refresh loop
            while (true) {
                // This is measured from the mark taken before loadBanner, so it includes the
                // load's own duration as well as the wait.
                val elapsedSinceLastLoad = lastLoadTime.elapsedNow()

                // Track time since last load
                metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(elapsedSinceLastLoad.inWholeMilliseconds))

                logger.d("Banner refresh scheduled in ${refreshSeconds}s")

                // Wait for refresh interval (one-shot)
                bannerRefreshTimer.awaitTimeout(refreshDelayMillis)

                // The timer wait may complete after the job is cancelled; this stops the loop from
                // starting one more load.
                ensureActive()

                // Record time before loading
                lastLoadTime = TimeSource.Monotonic.markNow()

                loadBanner()
            }
        }
    }

    /**
     * Loads banner ad and notifies listener of success/failure.
     * Does NOT throw on failure; upstream callers continue on errors.
     */
    private suspend fun loadBanner() {
        logger.d("Loading banner")

        // auctionId of the previous cycle; its dedupe slot is released once a new banner loads.
        val previousAuctionId = adLoader.getLastAuctionSnapshot().context?.auctionId

        // The optimistic path is only used when auto-refresh is not enabled.
        val useOptimistic = optimisticLoadingEnabled && !bannerRefreshTimer.isAutoRefreshEnabled
        if (useOptimistic) {
            loadBannerOptimistic(previousAuctionId)
            return
        }

        try {
            when (val result = adLoader.load(loadStartTimeMs.get())) {
                is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
                is CXResult.Failure -> onBannerLoadFailed(result.error)
            }
        } catch (e: CancellationException) {
            // Structured concurrency: cancellation must propagate.
            throw e
        } catch (e: Exception) {
            logger.e("Unexpected error during banner load", e)
            onBannerLoadFailed(e.toCloudXError())
        }
    }

    /**
     * Optimistic-banner path. Awaits the loader's outcome, then either:
     *  - handles a blocking result like [loadBanner], or
     *  - fires [CloudXAdViewListener.onAdLoaded] immediately at fill and kicks off a background
     *    [optimisticJob] for creative completion.
     */
    private suspend fun loadBannerOptimistic(previousAuctionId: String?) {
        val outcome = try {
            adLoader.loadOrOptimistic(scope, loadStartTimeMs.get())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Unexpected error during optimistic banner load", e)
            onBannerLoadFailed(e.toCloudXError())
            // The method returns here because there is no outcome to dispatch.
            return
        }

        when (outcome) {
            is AdLoader.OptimisticOutcome.Blocking -> {
                when (val result = outcome.result) {
                    is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
                    is CXResult.Failure -> onBannerLoadFailed(result.error)
                }
            }

            is AdLoader.OptimisticOutcome.Optimistic -> {
                val banner = outcome.wrapper
                logger.i("Optimistic: onAdLoaded fired at fill (${banner.networkName}); creative load continues in background")

                // Provisional commit (dedupe slot release + listener fire) without the destructive
                // attach (destroy prior, attach new adView); creative completion runs in optimisticJob.
                notifyLoaded(banner, previousAuctionId)

                optimisticJob = scope.launch {
                    optimisticBannerCreative(outcome, this@BannerManager, banner)
                }
            }
        }
    }

    private fun notifyLoaded(banner: BannerAdapterWrapper, previousAuctionId: String?) {
        bannerRefreshTimer.setBypassVisibilityCheck(false)
        // Release the prior auctionId's slot in the completed-dedupe set so only the most recent
        // served auction remains cached.
        if (previousAuctionId != null) {
            // Null on the first load, when no prior auction exists.
            adLoader.clearAuctionDedup(previousAuctionId)
        }
        // TIME — success at terminal stage.
        recordMethodLoad()
        listener?.onAdLoaded(banner.toDto())
    }

    private fun onBannerLoaded(banner: BannerAdapterWrapper, previousAuctionId: String?) {
        // The new banner is attached before the old one is destroyed, and observeBannerEvents runs
        // only after destroyCurrentBanner. Reversing that would make currentBanner point at the
        // new banner, and it would be destroyed.
        banner.attachToAdViewContainer()
        destroyCurrentBanner()
        notifyLoaded(banner, previousAuctionId)
        observeBannerEvents(banner)
    }

    private fun onBannerLoadFailed(error: CloudXError) {
        // After a failure, the timer skips its visibility check so the next retry isn't held back
        // by visibility; notifyLoaded turns the check back on.
        bannerRefreshTimer.setBypassVisibilityCheck(true)
        // TIME — failure at terminal stage.
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /** Emits the per-loader Timer/TIME metric if this banner load hasn't yet recorded one. */
    private fun recordMethodLoad(error: CloudXError? = null) {
        // Reading and zeroing in one atomic step means success and failure paths can't both emit
        // the metric for the same start.
        val start = loadStartTimeMs.getAndSet(0L)
        // Zero means no start was recorded or it was already reported.
        if (start <= 0L) return

        val snapshot = adLoader.getLastAuctionSnapshot()
        metricsTelemetryTracker.track(
            TelemetryMetric.MethodLoad(
                loadTimeMs = timeProvider.uptimeMillis() - start,
                context = snapshot.context,
                auctionPayload = snapshot.auctionPayload,
                error = error?.toTelemetryError(),
            ),
        )
    }

    /**
     * Tracks [banner] as the current banner and (re)starts observation of its events.
     * Call immediately after [BannerAdapterWrapper.attachToAdViewContainer].
     */
    private fun observeBannerEvents(banner: BannerAdapterWrapper) {
        logger.d("Observing new banner")

        // Swap current banner tracking
        currentBanner = banner

        // Cancel any existing observer
        eventObserverJob?.cancel()

        eventObserverJob = scope.launch {
            observeBannerEventsFlow(banner, this@BannerManager)
        }
    }

    /**
     * Cancels banner event observation and destroys [currentBanner].
     */
    private fun destroyCurrentBanner() {
        // Cancel event observation to prevent memory leaks and stale callbacks
        eventObserverJob?.cancel()
        eventObserverJob = null

        // Destroy current banner if exists
        currentBanner?.let {
            logger.d("Destroying current banner")
            it.destroy()
        }
        currentBanner = null
    }

    /**
     * The scope is cancelled first so no coroutine can call the listeners or touch the banner
     * while teardown runs.
     */
    override fun destroy() {
        // Cancel main scope and all child coroutines
        scope.cancel()

        // Release listeners to prevent memory leaks and stale callbacks
        listener = null
        revenueListener = null

        // Clear auction dedupe state on manager teardown.
        adLoader.clearAuctionDedup()

        // Cleanup banners and refresh timer
        destroyCurrentBanner()
        bannerRefreshTimer.destroy()
    }
}
