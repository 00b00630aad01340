/*
 * Drives one banner ad unit's lifecycle on a main-thread scope. A refresh loop in refreshJob calls
 * loadBanner right away and again each time AdViewSuspendableTimer lets the interval pass.
 * loadBanner first adopts a fill the coordinator preserved; otherwise it takes a concurrency token
 * and loads through AdLoader, blocking or optimistic. A success attaches the new banner, destroys
 * the old one, notifies the coordinator, fill sink and listener, then observes the new banner's
 * events. A failure makes the timer skip its visibility check for the retry.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillSource
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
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

/**
 * Its job and banner fields are plain vars, read and written both from the public methods and from
 * coroutines on the main scope.
 */
internal class AdViewManager(
    private val adUnitId: String,
    internal val adLoader: AdLoader<AdViewWrapper>,
    internal val isAdShowingFlow: StateFlow<Boolean>,
    private val reloadIntervalSeconds: Int,
    isAutoRefreshDisabled: Boolean = false,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val isOptimisticLoadingEnabled: Boolean = false,
    cacheEligible: () -> Boolean = { false },
    // TTL the coordinator applies to fills of this ad unit; banners deposit none themselves.
    private val fillTtlMs: Long = 0L,
    private val fillResultSink: FillSourceNotifier,
    // Per-ad-unit cap on concurrent loads, passed to the coordinator's admission check.
    private val maxConcurrentLoads: Int = 0,
    internal val preloadConfig: PreloadConfig,
    private val adViewContainer: CXAdViewContainer,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    internal val logger: CloudXLogger =
        CXLogger.forAdUnit(AdViewManager::class.java.simpleName, adUnitId)
    // Parent of the refresh, optimistic and event-observer jobs; destroy cancels it, and all three
    // with it.
    private val scope = ThreadUtils.createMainScope(AdViewManager::class.java.simpleName)

    // Coordinator for this ad unit: admission cap, uncommitted fill adoption, impressions.
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    // SuspendableTimer-based refresh
    private val refreshDelayMillis = TimeUnit.SECONDS.toMillis(reloadIntervalSeconds.toLong())
    // The timer is given the container visibility flow and the auto-refresh flag. Each wait lasts
    // refreshDelayMillis, so a 30-second interval gives 30000 ms.
    private val bannerRefreshTimer = AdViewSuspendableTimer(
        bannerContainerVisibility = isAdShowingFlow,
        autoRefreshEnabled = !isAutoRefreshDisabled,
    )
    // The current refresh loop; startRefreshLoop cancels it before launching the next, and
    // startAutoRefresh checks whether it is still active.
    private var refreshJob: Job? = null

    // Event observation management for current banner
    private var eventObserverJob: Job? = null
    // The banner shown now; set by observeBannerEvents and cleared by destroyCurrentBanner.
    internal var currentBanner: AdViewWrapper? = null

    // Background creative completion for optimistic loads. Non-null while a fired optimistic
    // load's creative is still materializing in the background; cancelled by destroy() and
    // startAutoRefresh(), and superseded by startRefreshLoop(). Lives independently from refreshJob
    // because loadBanner() returns before the creative resolves.
    private var optimisticJob: Job? = null

    // Start time of the current load; the metric is emitted at terminal load stages.
    private val loadStartTimeMs = java.util.concurrent.atomic.AtomicLong(0L)

    // Receives load successes and failures; destroy sets it to null.
    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    init {
        // Registers cacheEligible with the coordinator as its cache-enabled provider.
        coordinator.setCacheEnabledProvider(cacheEligible)
        // Start refresh loop if auto-refresh is not disabled
        if (!isAutoRefreshDisabled) {
            // With auto-refresh on, the first load is launched at construction, without any load()
            // call.
            startRefreshLoop()
        }
    }

    fun load() {
        // While auto-refresh is on, the timer loop owns loading, so manual loads are ignored.
        if (bannerRefreshTimer.isAutoRefreshEnabled()) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
        } else {
            // Only the first load() since the last recorded metric sets the start time;
            // getAndSet(0) in recordMethodLoad clears it, so one MethodLoad is emitted per start.
            // Loads that run while it is 0 emit none.
            loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
            // Restarts the loop and cancels any load already in flight; that load's admission
            // token is still finished by loadBanner's finally block.
            startRefreshLoop()
        }
    }

    /** Enables automatic ad refresh via timer. Starts the refresh loop if it is not already running. */
    fun startAutoRefresh() {
        logger.i("Starting auto-refresh")
        // An optimistic creative that is still completing is cancelled.
        optimisticJob?.cancel()
        optimisticJob = null
        bannerRefreshTimer.resume()
        // A running loop is left alone, because restarting it would trigger an immediate extra
        // load.
        if (refreshJob?.isActive != true) {
            // A new loop loads at once, then waits the interval before each further load.
            startRefreshLoop()
        }
    }

    /** Stops auto-refresh timer. Existing ad remains visible; future ads won't auto-load. */
    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        // Pausing affects only the timer; a load already in progress still finishes.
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
            // Stops at once if this job was cancelled before it first ran.
            ensureActive()

            // Load first banner immediately without delay
            var lastLoadTime = TimeSource.Monotonic.markNow()
            // loadBanner throws only on cancellation, so one failed load does not end the loop.
            loadBanner()

            // Main refresh loop
            while (true) {
                // This is measured from the mark taken before loadBanner, so it includes the
                // load's own duration as well as the wait.
                val elapsedSinceLastLoad = lastLoadTime.elapsedNow()

                // Track time since last load
                metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(elapsedSinceLastLoad.inWholeMilliseconds))

                logger.d("Banner refresh scheduled in ${reloadIntervalSeconds}s")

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
        // previousAuctionId below must be read before any new auction, because runAuction
        // overwrites lastAuctionSnapshot with the new auction's context.
        logger.d("Loading banner")

        // auctionId of the previous cycle; its dedupe slot is released once a new banner loads.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // A preserved uncommitted fill is served before starting a new auction.
        if (adoptUncommittedFill(previousAuctionId)) return

        // Per-ad-unit admission cap; the token is finished when this load ends.
        val loadToken = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        // A fill adopted above skips this check, so the cap applies only to loads that run an
        // auction.
        if (loadToken == null) {
            logger.w("Load rejected: per-ad-unit concurrent load cap reached ($maxConcurrentLoads)")
            // A rejected load is reported like any failed one: it records the MethodLoad metric
            // with the error and calls onAdLoadFailed.
            onBannerLoadFailed(
                CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
                    "Concurrent ad load limit reached for ad unit $adUnitId."
                )
            )
            return
        }

        // The finally block finishes the token on success, failure and cancellation alike.
        try {
            // The optimistic path is only used when auto-refresh is not enabled.
            val useOptimistic = isOptimisticLoadingEnabled && !bannerRefreshTimer.isAutoRefreshEnabled()
            if (useOptimistic) {
                // For optimistic loads the token is finished once the outcome is handed over,
                // while the creative may still be loading in optimisticJob.
                loadBannerOptimistic(previousAuctionId)
                return
            }

            try {
                // The value is 0 when no publisher load() is pending, as always happens under
                // auto-refresh.
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
                    is CXResult.Failure -> onBannerLoadFailed(result.error)
                }
            } catch (e: CancellationException) {
                // Structured concurrency: cancellation must propagate.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during banner load", e)
                // Unexpected exceptions become an error delivered like a load failure, so the
                // refresh loop keeps running.
                onBannerLoadFailed(e.toCloudXError())
            }
        } finally {
            loadToken.finish()
        }
    }

    /**
     * Shows a fill the coordinator kept for this ad unit, moved into this view's container.
     * Returns false when there is none (or it is not a banner fill, which is destroyed).
     */
    private fun adoptUncommittedFill(previousAuctionId: String?): Boolean {
        // Null when the coordinator holds no preserved fill for this ad unit; a new auction then
        // runs.
        val adopted = coordinator.adoptUncommitted() ?: return false
        val banner = adopted.wrapper as? AdViewWrapper
        if (banner == null) {
            logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
            // A wrapper of another type can't be shown here, so it is tracked and destroyed, and
            // the normal load path runs instead.
            adopted.wrapper.trackDestroyed("adopt_type_mismatch")
            adopted.wrapper.destroy()
            return false
        }
        // The preserved banner was built for another container; rebinding makes its attach and
        // destroy use this manager's container.
        banner.rebindAdViewContainer(adViewContainer)
        val loaded = LoadedAd(
            banner,
            banner.currentAdSnapshot,
            AdLoadTelemetry(adopted.auctionContext, adopted.auctionPayload),
        )
        logger.i("Adopted preserved fill (auction=${adopted.auctionId})")
        // The adopted fill's source is passed on, so the fill sink reports where the fill came
        // from rather than AUCTION.
        onBannerLoaded(loaded, previousAuctionId, adopted.source)
        return true
    }

    /**
     * Optimistic-banner path. Awaits the loader's outcome, then either:
     *  - handles a blocking result like [loadBanner], or
     *  - fires [CloudXAdViewListener.onAdLoaded] immediately at fill and kicks off a background
     *    [optimisticJob] for creative completion.
     */
    private suspend fun loadBannerOptimistic(previousAuctionId: String?) {
        val outcome = try {
            // Runs in the manager's scope, so the loader's background creative load is cancelled
            // along with it.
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
            is OptimisticOutcome.Blocking -> {
                // Blocking outcomes take the same success and failure paths as a plain load.
                when (val result = outcome.result) {
                    is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
                    is CXResult.Failure -> onBannerLoadFailed(result.error)
                }
            }

            is OptimisticOutcome.Optimistic -> {
                val banner = outcome.loadedAd
                logger.i("Optimistic: onAdLoaded fired at fill (${banner.ad.networkName}); creative load continues in background")

                // Provisional commit (dedupe slot release + listener fire) without the destructive
                // attach (destroy prior, attach new adView); creative completion runs in optimisticJob.
                notifyLoaded(banner, previousAuctionId)

                // Launched after notifyLoaded, so the listener has heard onAdLoaded before the
                // creative resolves. A later startRefreshLoop, startAutoRefresh or destroy cancels
                // it.
                optimisticJob = scope.launch {
                    loadBannerOptimisticBackground(outcome, banner.wrapper)
                }
            }
        }
    }

    // Success bookkeeping shared by both load paths; it neither attaches nor destroys any banner.
    private fun notifyLoaded(
        banner: LoadedAd<AdViewWrapper>,
        previousAuctionId: String?,
        fillSource: String = FillSource.AUCTION,
    ) {
        // A success turns the visibility check back on after a failure bypassed it.
        bannerRefreshTimer.bypassVisibilityCheck = false
        // Release the prior auctionId's slot in the completed-dedupe set so only the most recent
        // served auction remains cached.
        if (previousAuctionId != null) {
            // Null on the first load, when no prior auction exists.
            adLoader.clearAuctionDedup(previousAuctionId)
        }
        // TIME — success at terminal stage.
        recordMethodLoad()
        coordinator.onPublisherLoadSuccess()
        // An ad without telemetry reports an empty auction id to the fill sink.
        fillResultSink.notifyLoadSuccess(adUnitId, banner.telemetry?.auction?.auctionId ?: "", fillSource)
        // The listener gets a DTO of the loaded ad, not the wrapper.
        listener?.onAdLoaded(banner.ad.toDto())
    }

    private fun onBannerLoaded(
        loaded: LoadedAd<AdViewWrapper>,
        previousAuctionId: String?,
        fillSource: String = FillSource.AUCTION,
    ) {
        val banner = loaded.wrapper
        // The new banner is attached before the old one is destroyed, and observeBannerEvents runs
        // only after destroyCurrentBanner. Reversing that would make currentBanner point at the
        // new banner, and it would be destroyed.
        banner.attachToAdViewContainer()
        destroyCurrentBanner()
        notifyLoaded(loaded, previousAuctionId, fillSource)
        // From here currentBanner is the new banner, so the next success destroys it.
        observeBannerEvents(loaded)
    }

    private fun onBannerLoadFailed(error: CloudXError) {
        // After a failure, the timer skips its visibility check so the next retry isn't held back
        // by visibility; notifyLoaded turns the check back on.
        bannerRefreshTimer.bypassVisibilityCheck = true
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

        // The snapshot belongs to the most recent auction, which for an adopted fill can be an
        // earlier one.
        val snapshot = adLoader.lastAuctionSnapshot
        // Example: load() at uptime 1000 ms and a result at 1850 ms give a duration of 850 ms. The
        // start is then already 0, so a second terminal call emits nothing.
        metricsTelemetryTracker.track(
            TelemetryMetric.MethodLoad(
                duration = timeProvider.uptimeMillis() - start,
                auction = snapshot.context,
                auctionPayload = snapshot.auctionPayload,
                error = error?.toTelemetryError(),
            ),
        )
    }

    /**
     * Tracks [loaded] as the current banner and (re)starts observation of its events.
     * Call immediately after [AdViewWrapper.attachToAdViewContainer].
     */
    internal fun observeBannerEvents(loaded: LoadedAd<AdViewWrapper>) {
        logger.d("Observing new banner")
        val banner = loaded.wrapper

        // Swap current banner tracking
        currentBanner = banner

        // Cancel any existing observer
        eventObserverJob?.cancel()

        // While an inline video plays, the refresh countdown waits; it restarts in full after.
        if (banner.suspendsRefreshWhileDisplayed) {
            // On true the countdown waits with no restart delay; on false it restarts with
            // refreshDelayMillis. destroyCurrentBanner clears this listener.
            banner.setRefreshSuspensionListener { active ->
                bannerRefreshTimer.setInlineVideoActive(active, if (active) null else refreshDelayMillis)
            }
        }

        // Observation runs on the manager's scope, so destroy ends it too.
        eventObserverJob = scope.launch {
            observeBannerEventsFlow(loaded, this@AdViewManager)
        }
    }

    /**
     * Cancels banner event observation and destroys [currentBanner].
     */
    internal fun destroyCurrentBanner() {
        // Cancel event observation to prevent memory leaks and stale callbacks
        eventObserverJob?.cancel()
        eventObserverJob = null

        // Destroy current banner if exists
        currentBanner?.let {
            logger.d("Destroying current banner")
            // Cleared first so the destroyed banner can no longer toggle the timer; the
            // inline-video pause is then lifted.
            it.setRefreshSuspensionListener(null)
            bannerRefreshTimer.setInlineVideoActive(false)
            // Destroying the banner posts the removal of its view to the main thread.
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
        // The timer goes last, after the banner that could still call setInlineVideoActive has
        // been destroyed.
        bannerRefreshTimer.destroy()
    }
}
