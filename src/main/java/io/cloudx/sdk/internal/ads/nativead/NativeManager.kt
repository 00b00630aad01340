package io.cloudx.sdk.internal.ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.nefta.processLifecycleEvents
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Manages native ad lifecycle: loading, rendering, impression tracking, expiration, and cleanup.
 */
internal class NativeManager(
    internal val adUnitId: String,
    internal val adLoader: CXAdLoader<NativeWrapper>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    // Forwarded to the coordinator's cacheEnabledProvider.
    private val cacheEnabledProvider: () -> Boolean = { false },
    // TTL of fills deposited into the coordinator.
    private val fillTtlMs: Long = 3_600_000L,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    // Per-ad-unit cap on concurrent loads, passed to the coordinator's admission check.
    private val maxConcurrentLoads: Int = 0,
    // Per-ad-unit preload policy.
    internal val preloadConfig: PreloadConfig = PreloadConfig(
        false,
        false,
        0,
        false,
        fillTtlMs,
    ),
) : CloudXDestroyable {

    companion object {
        private const val MIN_VISIBLE_STAR_RATING: Double = 3.0
        const val EXPIRATION_TIMEOUT_MS = 3_600_000L
    }

    var nativeAdListener: CloudXNativeAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    internal val logger = CXLogger.forAdUnit("NativeManager", adUnitId)

    // Coordinator for this ad unit: admission cap, uncommitted fill adoption and deposit.
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    private val scope = ThreadUtils.createMainScope("NativeManager")

    // internal for testing
    internal var currentAd: LoadedAd<out NativeWrapper>? = null
    internal var loadJob: Job? = null
    private var eventObserverJob: Job? = null

    // internal for testing
    internal var expirationJob: Job? = null
    private var foregroundObserverJob: Job? = null

    // elapsedRealtime deadline of the expiration timer. Kept while the timer is paused
    // so it can resume for the remaining time. 0 = timer not running. internal for testing.
    internal var expirationDeadlineElapsed = 0L

    private var isDestroyed = false

    // Tracks impression state so clicks are ignored before the impression and
    // duplicate impressions for the same ad are dropped.
    // internal for testing
    internal var currentImpressionFired = false

    // Start time of the current load for method load telemetry.
    // Compare-and-set from 0 when a load begins; consumed by recordMethodLoad() on outcome.
    private val loadStartTimeMs = AtomicLong(0)

    // Cap-tracking token of the publisher load; finished when the load coroutine ends.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    init {
        // The coordinator is shared for each ad unit, so the most recently created manager's
        // provider is the one in use.
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
    }

    // ---- Public API ----

    fun load(adView: CloudXNativeAdView?) {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        // compareAndSet from 0: the first call of a load claims the stopwatch.
        loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())

        val inFlight = loadJob
        // A finished or cancelled job does not block a new load, even when loadJob still holds it.
        if (inFlight != null && inFlight.isActive) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight)
            return
        }
        currentAd?.let { loaded ->
            if (isExpired(loaded)) {
                logger.i("Discarding stale loaded ad before reloading")
                adLoader.clearAuctionDedup()
                destroyCurrent()
                // fall through to load
            } else {
                logger.w("Ad already loaded")
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadServedCached)
                if (adView != null) {
                    renderIntoView(loaded.wrapper, adView)?.let { renderFailure ->
                        failRenderedLoad(renderFailure, null)
                        return
                    }
                }
                // A cached serve with no view still records the method load and fires
                // onNativeAdLoaded.
                recordMethodLoad(loaded.telemetry)
                scope.launch { nativeAdListener?.onNativeAdLoaded(adView, loaded.ad) }
                return
            }
        }

        // Releases any admission slot still held from an earlier load before a new one is claimed.
        loadToken?.finish()
        loadToken = null

        // A preserved uncommitted fill is served before starting a new load.
        coordinator.adoptUncommitted()?.let { adopted ->
            val nativeAdapter = adopted.wrapper as? NativeAdapterWrapper
            if (nativeAdapter == null) {
                // A wrapper of another ad type reached this native unit: destroy the orphan.
                logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                adopted.wrapper.trackDestroyed("adopt_type_mismatch")
                adopted.wrapper.destroy()
            } else {
                adLoader.clearAuctionDedup(adopted.auctionId)
                // The old ad is released before currentAd is replaced. It may be deposited back to
                // the coordinator instead of destroyed.
                destroyCurrent()
                val telemetry = AdLoadTelemetry(adopted.auctionContext, adopted.auctionPayload)
                val loaded = LoadedAd(nativeAdapter, nativeAdapter.currentAdSnapshot, telemetry, AdOrigin.CLOUDX_AUCTION)
                currentAd = loaded
                observeEvents(loaded, null)
                startExpirationTimer(loaded)
                observeForegroundState(loaded)
                adView?.let {
                    renderIntoView(loaded.wrapper, it)?.let { renderFailure ->
                        failRenderedLoad(renderFailure, null)
                        // Don't measure a load that never produced an ad.
                        loadStartTimeMs.set(0)
                        return
                    }
                }
                recordMethodLoad(telemetry)
                fillSourceNotifier.notifyLoadSuccess(adUnitId, adopted.auctionId, adopted.source)
                logger.i("Adopted preserved fill (auction=${adopted.auctionId})")
                scope.launch { nativeAdListener?.onNativeAdLoaded(adView, loaded.ad) }
                return
            }
        }

        logger.i("Loading native ad")

        // The id is captured before the load, so the previous auction's dedup entry is cleared
        // only once a new ad actually succeeds.
        val prevAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // Per-ad-unit admission cap; the token is finished when the load coroutine ends.
        val cycleToken = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        // A null token means the cap is reached. The load fails through the listener without
        // starting a coroutine.
        if (cycleToken == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = cycleToken

        val job = scope.launch {
            // The job is passed on so that a render failure clears loadJob only if it still points
            // to this same load.
            val operationJob = coroutineContext[Job]
            try {
                val result = adLoader.load(loadStartTimeMs.get())

                when (result) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        // Only a successful load drops the previous auction's dedup entry. A
                        // failed load keeps it.
                        if (prevAuctionId != null) adLoader.clearAuctionDedup(prevAuctionId)
                        destroyCurrent()
                        currentAd = loaded
                        observeEvents(loaded, operationJob)
                        startExpirationTimer(loaded)
                        observeForegroundState(loaded)
                        val renderFailure = adView?.let { renderIntoView(loaded.wrapper, it) }
                        if (renderFailure != null) {
                            failRenderedLoad(renderFailure, operationJob)
                        } else {
                            // The coordinator hears about success only when rendering also
                            // succeeds, or when no view was given.
                            coordinator.onPublisherLoadSuccess()
                            recordMethodLoad(loaded.telemetry)
                            fillSourceNotifier.notifyLoadSuccess(
                                adUnitId,
                                loaded.telemetry?.auction?.auctionId ?: "",
                                "auction",
                            )
                            nativeAdListener?.onNativeAdLoaded(adView, loaded.ad)
                        }
                    }
                    is CXResult.Failure -> {
                        logger.e("Native ad load failed: ${result.error.formattedMessage}", result.error.cause)
                        recordMethodLoad(error = result.error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, result.error)
                    }
                }
            } catch (e: CancellationException) {
                // Re-throw so the coroutine is properly cancelled (e.g. destroy() called mid-load).
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val error = e.toCloudXError()
                recordMethodLoad(error = error)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            } finally {
                // The load is over — release the admission slot.
                loadToken?.finish()
            }
        }
        loadJob = job
    }

    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($maxConcurrentLoads)")
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        recordMethodLoad(null, error)
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
    }

    /**
     * Renders the loaded ad into the given view.
     *
     * Calling `render()` with an ad that does not match the currently loaded ad
     * only logs an error (stale ad after a newer load, or wrong ad entirely).
     */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        val loaded = currentAd
        if (loaded == null) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called but no ad is loaded")
            logger.e(error.formattedMessage)
            return
        }

        // Guard against stale renders: only render if the caller's ad matches the currently loaded ad
        if (ad.adUnitId != loaded.ad.adUnitId ||
            ad.networkName != loaded.ad.networkName ||
            ad.revenue != loaded.ad.revenue
        ) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called with a stale or mismatched ad object")
            logger.e(error.formattedMessage)
            return
        }

        // Guard against rendering an ad the network reports as expired
        val nativeAd = loaded.wrapper.loadedNativeAd
        if (nativeAd?.isExpired == true) {
            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Native ad is expired and cannot be rendered")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdExpired(loaded.ad)
            return
        }

        renderIntoView(loaded.wrapper, adView)?.let { renderFailure ->
            logger.e(renderFailure.error.formattedMessage)
            // Assets are cleared only when the view still shows this failed ad, so another ad's
            // content is left alone.
            renderFailure.nativeAd?.let { failedAd ->
                clearRenderedAssetsIfOwned(renderFailure.adView, failedAd)
            }
        }
    }

    /**
     * Releases the currently loaded ad if [ad] belongs to the same ad unit.
     */
    fun destroyAd(ad: CloudXAd) {
        val loaded = currentAd ?: return
        if (loaded.ad.adUnitId == ad.adUnitId) {
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }
    }

    override fun destroy() {
        isDestroyed = true
        adLoader.clearAuctionDedup()
        destroyCurrent()
        nativeAdListener = null
        revenueListener = null
        loadToken?.finish()
        // Cancelling the scope stops every job launched in it. Later calls to load() are refused
        // by the isDestroyed flag.
        scope.cancel() // Kills loadJob, eventObserverJob, expirationJob, foregroundObserverJob
    }

    /**
     * Best-effort warning when the manager is collected without [destroy].
     * `destroy()` is the primary release path.
     */
    protected fun finalize() {
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. " +
                    "Always call destroy() to release ad resources."
            )
        }
    }

    // ---- Internals ----

    private fun isExpired(loaded: LoadedAd<out NativeWrapper>): Boolean {
        if (loaded.wrapper.loadedNativeAd?.isExpired == true) return true
        // A deadline of 0 means no timer, so the local expiry check is skipped.
        if (expirationDeadlineElapsed > 0L &&
            timeProvider.elapsedRealtime() >= expirationDeadlineElapsed) return true
        return false
    }

    private fun renderIntoView(wrapper: NativeWrapper, adView: CloudXNativeAdView): NativeRenderFailure? {
        val nativeAd = wrapper.loadedNativeAd
        if (nativeAd == null) {
            val error = CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("Cannot render: native ad assets not available")
            return NativeRenderFailure(error = error, adView = adView, nativeAd = null)
        }

        populateViewWithAssets(adView, nativeAd)

        val clickableViews = buildClickableViews(adView)
        val prepared = nativeAd.prepareForInteraction(clickableViews, adView)
        if (!prepared) {
            val error = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Cannot render: native ad failed to register for interaction")
            return NativeRenderFailure(error = error, adView = adView, nativeAd = nativeAd)
        }
        return null
    }

    private fun failRenderedLoad(
        failure: NativeRenderFailure,
        loadJobToClear: Job?,
    ) {
        logger.e(failure.error.formattedMessage)
        recordMethodLoad(error = failure.error)
        adLoader.clearAuctionDedup()
        // The wrapper is detached first so that its events stop reaching listeners, then destroyed
        // after the view is cleared.
        val failedWrapper = detachCurrent()
        failure.nativeAd?.let { failedAd ->
            clearRenderedAssetsIfOwned(failure.adView, failedAd)
        }
        failedWrapper?.destroy()
        // The field is cleared only if it still refers to the failing job, so a newer load's job
        // is kept.
        if (loadJobToClear != null && loadJob === loadJobToClear) {
            loadJob = null
        }
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, failure.error)
    }

    private fun clearRenderedAssetsIfOwned(
        adView: CloudXNativeAdView,
        failedNativeAd: CloudXNativeAd,
    ) {
        // Identity check: if the view was re-rendered with a different ad, it is left untouched.
        if (adView.renderedNativeAd !== failedNativeAd) return

        adView.titleView?.text = null
        adView.bodyView?.text = null
        adView.advertiserView?.text = null
        (adView.callToActionView as? TextView)?.text = null
        adView.callToActionView?.visibility = View.GONE
        adView.iconView?.apply {
            setImageDrawable(null)
            // Hide the icon so no stale drawable stays visible.
            visibility = View.GONE
        }
        adView.mediaContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        adView.optionsContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        adView.starRatingContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        adView.renderedNativeAd = null
    }

    private fun populateViewWithAssets(adView: CloudXNativeAdView, nativeAd: CloudXNativeAd) {
        adView.titleView?.text = nativeAd.title ?: ""
        adView.bodyView?.text = nativeAd.body ?: ""
        adView.advertiserView?.text = nativeAd.advertiser ?: ""

        (adView.callToActionView as? TextView)?.text = nativeAd.callToAction ?: ""
        // The visibility depends on the raw value: an empty string still shows the view, while
        // null hides it.
        adView.callToActionView?.visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.GONE

        // Icon: bind the icon asset into the ImageView
        val iconSuccessfullyBound = NativeImageAssetBinder.bind(adView.iconView, nativeAd.icon)
        if (iconSuccessfullyBound) {
            adView.iconView?.visibility = View.VISIBLE
        } else {
            // Hide the icon so no stale drawable stays visible.
            adView.iconView?.visibility = View.GONE
        }

        nativeAd.mediaView?.let { mediaView ->
            adView.mediaContentViewGroup?.let { container ->
                container.removeAllViews()
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                container.addView(mediaView)
                container.visibility = View.VISIBLE
            }
        } ?: adView.mediaContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }

        // Ad choices / options view
        nativeAd.optionsView?.let { optionsView ->
            adView.optionsContentViewGroup?.let { container ->
                container.removeAllViews()
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                container.addView(optionsView)
                container.visibility = View.VISIBLE
            }
        } ?: adView.optionsContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }

        // Star rating: only create RatingBar if rating meets minimum threshold
        val rating = nativeAd.starRating
        // Ratings below 3.0, for example 2.9, hide the stars entirely. A rating of 3.0 shows them.
        if (rating != null && rating >= MIN_VISIBLE_STAR_RATING) {
            adView.starRatingContentViewGroup?.let { container ->
                container.removeAllViews()
                val ratingBar = RatingBar(container.context, null, android.R.attr.ratingBarStyleSmall).apply {
                    numStars = 5
                    this.rating = rating.toFloat()
                    setIsIndicator(true)
                }
                container.addView(ratingBar)
                container.visibility = View.VISIBLE
            }
        } else {
            adView.starRatingContentViewGroup?.apply {
                removeAllViews()
                visibility = View.GONE
            }
        }

        adView.renderedNativeAd = nativeAd
    }

    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> = listOfNotNull(
        adView.callToActionView,
        adView.titleView,
        adView.bodyView,
        adView.iconView,
        adView.mediaContentViewGroup,
        adView.advertiserView,
    )

    // ---- Method load telemetry ----

    private fun recordMethodLoad(
        telemetry: AdLoadTelemetry? = null,
        error: CloudXError? = null,
    ) {
        // getAndSet(0) makes each load outcome record at most once. A second call for the same
        // load sees 0 and tracks nothing.
        val start = loadStartTimeMs.getAndSet(0)
        // Start 0 means no load is being timed, for example an outcome that was already recorded.
        // Such calls are skipped.
        if (start > 0) {
            TelemetryMetricsCollector.instance.track(
                TelemetryMetric.MethodLoad(
                    timeProvider.uptimeMillis() - start,
                    telemetry?.auction,
                    telemetry?.auctionPayload ?: "",
                    error?.toTelemetryError(),
                ),
            )
        }
    }

    // ---- Event observation ----

    private fun observeEvents(loaded: LoadedAd<out NativeWrapper>, operationJob: Job?) {
        val wrapper = loaded.wrapper
        eventObserverJob?.cancel()
        // The reset happens here, not in detachCurrent(), so a fresh wrapper starts with no
        // impression while the old collector is already cancelled.
        currentImpressionFired = false

        eventObserverJob = scope.launch {
            observeNativeEvents(wrapper, this@NativeManager, operationJob)
        }
    }

    // ---- Expiration timer ----

    private fun startExpirationTimer(loaded: LoadedAd<out NativeWrapper>) {
        expirationJob?.cancel()
        // The deadline uses elapsedRealtime so the remaining time can be worked out after the app
        // has been in the background.
        expirationDeadlineElapsed = timeProvider.elapsedRealtime() + EXPIRATION_TIMEOUT_MS
        expirationJob = scope.launch {
            delay(EXPIRATION_TIMEOUT_MS)
            val current = currentAd
            // The timer fires only if the same wrapper is still current. A replaced ad expires
            // silently.
            if (current?.wrapper === loaded.wrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(loaded.ad)
            }
        }
    }

    /**
     * Cancels the running expiration timer without clearing [expirationDeadlineElapsed],
     * so [resumeExpirationTimer] can restart it for the remaining time.
     */
    internal fun pauseExpirationTimer() {
        val job = expirationJob ?: return
        if (!job.isActive) return
        // Only the job is cancelled. The deadline is kept, so resumeExpirationTimer() continues
        // from it.
        job.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }

    /**
     * Resumes an expiration timer paused by [pauseExpirationTimer] until [expirationDeadlineElapsed].
     * If the deadline has already passed, expiry fires immediately.
     */
    internal fun resumeExpirationTimer(loaded: LoadedAd<out NativeWrapper>) {
        // Example: if the deadline is 3,600,000 ms after load and the app returns after 3,000,000
        // ms, the timer is set for the 600,000 ms that remain.
        val remaining = expirationDeadlineElapsed - timeProvider.elapsedRealtime()
        // If the deadline passed while the app was in the background, expiry is reported at once
        // and no job is started.
        if (remaining <= 0L) {
            logger.i("Native ad expired while backgrounded")
            nativeAdListener?.onNativeAdExpired(loaded.ad)
            return
        }
        expirationJob = scope.launch {
            runExpirationTimer(remaining, loaded)
        }
        logger.d("Expiration timer resumed — ${remaining / 1000}s remaining")
    }

    // ---- Foreground / background lifecycle ----

    /**
     * Observes app lifecycle events and pauses / resumes the expiration timer
     * when the app goes to the background / foreground.
     */
    private fun observeForegroundState(loaded: LoadedAd<out NativeWrapper>) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            appLifecycleEvents.collect(NativeManagerForegroundCollector(this@NativeManager, loaded))
        }
    }

    /** Detaches current ad state without re-loading. */
    // internal for testing
    internal fun detachCurrent(): NativeWrapper? {
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        // Resetting the deadline to 0 makes isExpired() ignore the local timer until a new ad
        // starts one.
        expirationDeadlineElapsed = 0L
        // currentImpressionFired is NOT reset here — event collection is cancelled above,
        // so no stale events can arrive. Reset is deferred to observeEvents() when a new
        // wrapper starts collecting events.
        val wrapper = currentAd?.wrapper
        currentAd = null
        return wrapper
    }

    private fun depositLoadedFillIfEligible(): Boolean {
        val loaded = currentAd ?: return false
        val wrapper = loaded.wrapper
        // An impressed ad has been shown to the user, so it is never offered for reuse.
        if (currentImpressionFired) return false
        if (isExpired(loaded)) return false
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false

        // Without telemetry there is no auction context to key the fill on, so the ad is not
        // deposited.
        val telemetry = loaded.telemetry ?: return false
        val auctionContext = telemetry.auction
        val accepted =
            coordinator.depositUncommitted(
                FillEntry.Loaded(
                    wrapper,
                    auctionContext,
                    telemetry.auctionPayload,
                    wrapper.bidPayload,
                    auctionContext.auctionId,
                    timeProvider.elapsedRealtime(),
                    fillTtlMs,
                    null,
                ),
            )
        if (!accepted) {
            return false
        }
        // Clears only the reference, not the wrapper: the coordinator now owns the deposited
        // wrapper. Callers such as destroyCurrent() must therefore not destroy it, and
        // detachCurrent() afterwards returns null.
        currentAd = null
        return true
    }

    private fun destroyCurrent() {
        // A fill that was never impressed, is unexpired and is transferable goes back to the
        // coordinator for reuse. Only a wrapper the coordinator refused is destroyed here.
        if (!depositLoadedFillIfEligible()) {
            val wrapper = detachCurrent()
            wrapper?.destroy()
        } else {
            // The deposit already nulled currentAd, so this only cancels the observers and the
            // timer. The wrapper is left alive for whoever adopts it.
            detachCurrent()
        }
    }

    private data class NativeRenderFailure(
        val error: CloudXError,
        val adView: CloudXNativeAdView,
        val nativeAd: CloudXNativeAd?,
    )
}
