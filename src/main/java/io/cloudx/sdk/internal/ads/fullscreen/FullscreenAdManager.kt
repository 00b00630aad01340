package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSource
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Load, cache and show engine shared by the interstitial, rewarded and app-open managers. The
 * format managers only map their wrapper events to [FullscreenAdEvent]s through [eventTransform];
 * a single show is run by [showAdInScope].
 */
internal class FullscreenAdManager<W : FullscreenAdWrapper<E>, E>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val eventTransform: (E) -> FullscreenAdEvent?,
    internal val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillTtlMs: Long = 240_000L,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    // Per-ad-unit cap on concurrent loads, passed to the coordinator's admission check.
    private val maxConcurrentLoads: Int = 0,
    internal val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    companion object {
        const val SHOW_CONFIRMATION_TIMEOUT_MS: Long = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS.toLong()
    }

    internal var listener: CloudXFullscreenAdListener? = null
    internal var revenueListener: CloudXAdRevenueListener? = null

    internal val logger: CloudXLogger = CXLogger.forAdUnit(tag, adUnitId)

    // Coordinator for this ad unit: admission cap, uncommitted fill adoption and deposit, preload.
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    private val scope = ThreadUtils.createMainScope(tag)

    private var loadJob: Job? = null
    private var showJob: Job? = null

    // The ad that is loaded and waiting for show, or the one being shown.
    private var lastLoadedAd: LoadedAd<W>? = null

    // A load asked for while a show runs; started once the show has ended.
    private var queuedLoadPending = false

    private var isDestroyed = false

    // Start times of the current load and show for method telemetry; 0 = not timing.
    private val loadStartTimeMs = AtomicLong(0)
    private val showStartTimeMs = AtomicLong(0)

    // Cap-tracking token of the publisher load; finished when the load coroutine ends.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    init {
        // The coordinator is shared per ad unit, so the newest manager's provider is the one in use.
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
    }

    // ---- Public API ----

    fun setListener(listener: CloudXFullscreenAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        this.revenueListener = listener
    }

    fun isAdReady(): Boolean {
        if (isDestroyed || showJob.isRunning()) return false
        return lastLoadedAd?.wrapper?.isAdReady() == true
    }

    /**
     * Bid request extras are held by the public ad object, which hands them to the factory's
     * auction; the manager keeps none of its own.
     */
    fun setExtraParameter(key: String, value: Any?) {
        logger.d("setExtraParameter($key) is handled by the ad object")
    }

    fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        // A load during a show is deferred until the show has ended (drainQueuedLoadIfPending).
        if (showJob.isRunning()) {
            logger.i("Ad is showing; load deferred until it is hidden")
            queuedLoadPending = true
            return
        }
        if (loadJob.isRunning()) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedInflight)
            return
        }
        loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())

        lastLoadedAd?.let { loaded ->
            if (loaded.wrapper.isAdReady()) {
                logger.w("Ad already loaded")
                TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadServedCached)
                recordMethodLoad(loaded.telemetry)
                scope.launch { listener?.onAdLoaded(loaded.ad) }
                return
            }
            logger.i("Discarding loaded ad that is no longer ready before reloading")
            adLoader.clearAuctionDedup()
            releaseLastLoadedAd()
        }

        // Releases any admission slot still held from an earlier load before a new one is claimed.
        loadToken?.finish()
        loadToken = null

        // A cached or preloaded fill is served before starting a new auction.
        if (adoptUncommittedFill()) return

        logger.i("Loading ${adFormat.name.lowercase()} ad")
        // Captured before the load, so the previous auction's dedup entry is cleared only once a
        // new ad actually succeeds.
        val prevAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        val cycleToken = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (cycleToken == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = cycleToken

        loadJob = scope.launch {
            try {
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        if (prevAuctionId != null) adLoader.clearAuctionDedup(prevAuctionId)
                        lastLoadedAd = loaded
                        coordinator.onPublisherLoadSuccess()
                        recordMethodLoad(loaded.telemetry)
                        fillSourceNotifier.notifyLoadSuccess(
                            adUnitId,
                            loaded.telemetry?.auction?.auctionId ?: "",
                            FillSource.AUCTION,
                        )
                        listener?.onAdLoaded(loaded.ad)
                    }

                    is CXResult.Failure -> {
                        logger.e("Ad load failed: ${result.error.formattedMessage}", result.error.cause)
                        recordMethodLoad(error = result.error)
                        listener?.onAdLoadFailed(adUnitId, result.error)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during ad load", e)
                val error = e.toCloudXError()
                recordMethodLoad(error = error)
                listener?.onAdLoadFailed(adUnitId, error)
            } finally {
                cycleToken.finish()
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        if (isDestroyed) {
            logger.w("show() called after destroy()")
            return
        }
        showStartTimeMs.set(timeProvider.uptimeMillis())
        if (showJob.isRunning()) {
            failShow(placement, CloudXErrorCode.AD_ALREADY_SHOWING.toCloudXError())
            return
        }
        val loaded = lastLoadedAd
        if (loaded == null || !loaded.wrapper.isAdReady()) {
            // A loaded ad that is no longer ready has expired while held.
            if (loaded != null) adLoader.trackExpiry(loaded.telemetry, TelemetryMetric.AdExpired.Source.SHOW)
            failShow(placement, CloudXErrorCode.AD_NOT_READY.toCloudXError())
            return
        }
        showJob = scope.launch {
            showAdInScope(this@FullscreenAdManager, loaded, placement, activity, customData)
        }
    }

    override fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        adLoader.clearAuctionDedup()
        // An unshown ad may go back to the coordinator for reuse; a shown one is destroyed.
        if (showJob.isRunning() || !depositLastLoadedFillIfEligible()) {
            destroyLastLoadedAd()
        }
        listener = null
        revenueListener = null
        loadToken?.finish()
        // Stops the load, the show and their collectors.
        scope.cancel()
    }

    // ---- Used by showAdInScope ----

    /** Maps a wrapper event of the current show to a [FullscreenAdEvent]; null drops it. */
    @Suppress("UNCHECKED_CAST")
    internal fun tryHandleCurrentEvent(event: Any?): FullscreenAdEvent? {
        if (isDestroyed) return null
        return eventTransform(event as E)
    }

    internal fun recordMethodShow(telemetry: AdLoadTelemetry?, error: CloudXError? = null) {
        // getAndSet(0) records each show outcome at most once.
        val start = showStartTimeMs.getAndSet(0)
        if (start > 0) {
            TelemetryMetricsCollector.getInstance().track(
                TelemetryMetric.MethodShow(
                    timeProvider.uptimeMillis() - start,
                    telemetry?.auction,
                    telemetry?.auctionPayload ?: "",
                    error?.toTelemetryError(),
                ),
            )
        }
    }

    internal fun destroyLastLoadedAd() {
        val loaded = lastLoadedAd ?: return
        lastLoadedAd = null
        AdQualityGateHolder.notifyDestroyed(loaded.wrapper)
        loaded.wrapper.destroy()
    }

    internal fun drainQueuedLoadIfPending() {
        // The show has ended; clear its job so the deferred load is not deferred again.
        showJob = null
        if (!queuedLoadPending) return
        queuedLoadPending = false
        load()
    }

    // ---- Internals ----

    private fun failShow(placement: String?, error: CloudXError) {
        logger.e(error.formattedMessage)
        val loaded = lastLoadedAd
        recordMethodShow(loaded?.telemetry, error)
        val ad = loaded?.ad ?: UnloadedErrorCloudXAd(adFormat, adUnitId, placement)
        scope.launch { listener?.onAdDisplayFailed(ad, error) }
    }

    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($maxConcurrentLoads)")
        TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        recordMethodLoad(null, error)
        scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
    }

    /** Serves a fill the coordinator holds for this ad unit; true when one was adopted. */
    @Suppress("UNCHECKED_CAST")
    private fun adoptUncommittedFill(): Boolean {
        val adopted = coordinator.adoptUncommitted() ?: return false
        val wrapper = adopted.wrapper as? FullscreenAdWrapper<*>
        if (wrapper == null) {
            // A wrapper of another ad type reached this unit: destroy the orphan.
            logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
            adopted.wrapper.trackDestroyed("adopt_type_mismatch")
            adopted.wrapper.destroy()
            return false
        }
        adLoader.clearAuctionDedup(adopted.auctionId)
        val telemetry = AdLoadTelemetry(adopted.auctionContext, adopted.auctionPayload)
        val loaded = LoadedAd(wrapper as W, wrapper.currentAdSnapshot, telemetry, AdOrigin.CLOUDX_AUCTION)
        lastLoadedAd = loaded
        recordMethodLoad(telemetry)
        fillSourceNotifier.notifyLoadSuccess(adUnitId, adopted.auctionId, adopted.source)
        logger.i("Adopted uncommitted fill (auction=${adopted.auctionId}, source=${adopted.source})")
        scope.launch { listener?.onAdLoaded(loaded.ad) }
        return true
    }

    private fun depositLastLoadedFillIfEligible(): Boolean {
        val loaded = lastLoadedAd ?: return false
        val wrapper = loaded.wrapper
        if (wrapper.didFireImpression) return false
        if (!wrapper.isTransferable || wrapper.isDestroyed || !wrapper.isAdReady()) return false
        val telemetry = loaded.telemetry ?: return false
        val accepted = coordinator.depositUncommitted(
            FillEntry.Loaded(
                wrapper,
                telemetry.auction,
                telemetry.auctionPayload,
                wrapper.bidPayload,
                telemetry.auction.auctionId,
                timeProvider.elapsedRealtime(),
                fillTtlMs,
                null,
            ),
        )
        // The coordinator now owns the deposited wrapper.
        if (accepted) lastLoadedAd = null
        return accepted
    }

    private fun releaseLastLoadedAd() {
        val loaded = lastLoadedAd ?: return
        lastLoadedAd = null
        adLoader.release(loaded)
    }

    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        // getAndSet(0) makes each load outcome record at most once.
        val start = loadStartTimeMs.getAndSet(0)
        if (start > 0) {
            TelemetryMetricsCollector.getInstance().track(
                TelemetryMetric.MethodLoad(
                    timeProvider.uptimeMillis() - start,
                    telemetry?.auction,
                    telemetry?.auctionPayload ?: "",
                    error?.toTelemetryError(),
                ),
            )
        }
    }
}

/**
 * A null job counts as not running, so callers need no separate null check.
 */
private fun Job?.isRunning(): Boolean {
    return this?.isActive == true
}
