/*
 * Coordinates one ad unit's publisher loads, its single parked (uncommitted) fill and the
 * background preloads that refill that slot. Publisher loads take LoadTokens, which count against
 * a concurrency cap and remove themselves once on finish. depositUncommitted parks a fill: it
 * suspends rendering, destroys any fill it displaces and arms a TTL job. adoptUncommitted,
 * flushUncommitted or that TTL job later takes the fill out, and only the caller that clears the
 * slot by atomic swap acts on it. Impressions can start a preload through preloadLoader, gated by
 * config flags, an in-flight flag, exponential backoff and a commit-rate guardrail that can turn
 * preloading off.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns ad unit concurrency/backpressure state, the single uncommitted fill slot
 * and the preload orchestration for one ad unit.
 */
internal class AdUnitCoordinator(
    val adUnitId: String,
    private val metricsTelemetryTracker: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdUnitCoordinator"),
    cacheEnabledProvider: () -> Boolean = { false },
) {

    internal val logger: CloudXLogger = CXLogger.forAdUnit("AdUnitCoordinator", adUnitId)
    // Kept in an AtomicReference so setCacheEnabledProvider can swap the check at any time.
    // depositUncommitted calls it on every deposit, so the default provider refuses all deposits
    // until another provider is set.
    private val cacheEnabledProviderHolder = AtomicReference(cacheEnabledProvider)
    // Set of live tokens backed by a concurrent map; its size is the load count checked against
    // the cap. tryBeginPublisherLoad adds under capLock so that the size check and the add happen
    // together.
    private val activeTokens = Collections.newSetFromMap(ConcurrentHashMap<LoadToken, Boolean>())
    private val capLock = Any()
    // The one uncommitted fill slot, where null means empty. Every taker clears it with getAndSet
    // or compareAndSet, so only one of adoption, flush or expiry receives a given entry.
    private val fillEntry = AtomicReference<FillEntry?>(null)
    private val fillExpiryJob = AtomicReference<Job?>(null)
    // Auction ids already destroyed, so destroyFill acts at most once per id. adoptUncommitted
    // removes the id, so a later deposit of the same auction can still be destroyed.
    private val destroyedAuctionIds: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    @Volatile
    var preloadLoader: PreloadLoader? = null
    // Claimed by compareAndSet in onImpression so that only one preload starts at a time. Here it
    // is released by cancelPreload, by the backoff check and when no loader is set.
    internal val preloadInFlight = AtomicBoolean(false)
    internal val preloadJob = AtomicReference<Job?>(null)

    // Elapsed-realtime timestamp before which no new preload is started.
    private val backoffUntilMs = AtomicLong(0L)
    // Counts consecutive preload failures and serves as the backoff exponent. It returns to 0 on
    // adoption and on publisher load success.
    private val backoffStep = AtomicInteger(0)

    private val preloadsCreated = AtomicInteger(0)
    private val preloadsCommitted = AtomicInteger(0)
    private val preloadsExpiredUnused = AtomicInteger(0)
    // In the code here, only evaluateGuardrail sets this and nothing clears it, so once set,
    // onImpression starts no further preloads.
    private val autoDisabled = AtomicBoolean(false)

    fun setCacheEnabledProvider(provider: () -> Boolean){
        this.cacheEnabledProviderHolder.set(provider)
    }
    
    /**
     * Returns a token when the active publisher load count is below [maxConcurrentLoads], otherwise null.
     * `maxConcurrentLoads <= 0` or a blank [adUnitId] always yields a token.
     */
    fun tryBeginPublisherLoad(maxConcurrentLoads: Int): LoadToken? {
        // The uncapped path still registers its token, so activeLoadCount and finish behave the
        // same as on the capped path.
        if (adUnitId.isBlank() || maxConcurrentLoads <= 0) {
            return beginPublisherLoad()
        }
        synchronized(capLock) {
            // Example: with a cap of 2 and two unfinished tokens this returns null; after one
            // token calls finish, the next call gets a token.
            return if (activeTokens.size < maxConcurrentLoads) {
                LoadToken(this).also { activeTokens.add(it) }
            } else {
                null
            }
        }
    }

    val activeLoadCount: Int
        get() = activeTokens.size

    val detachedLoadScope: CoroutineScope
        get() = scope

    fun beginPublisherLoad(): LoadToken {
        return LoadToken(this).also { activeTokens.add(it) }
    }

    fun onImpression(networkName: String, config: PreloadConfig) {
        // The cheap checks run first, and the in-flight flag is claimed only after all of them
        // pass.
        if (!config.globalEnabled) return
        if (!config.adUnitEnabled) return
        if (!config.cacheEnabled) return
        if (config.hasPublisherTargeting()) return
        if (autoDisabled.get()) return
        // Fills from this network are kept out of preloading. Unlike the silent returns above,
        // this skip is reported to telemetry.
        if (networkName == ADAPTER_GOOGLE_WATERFALL) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadSkipped(REASON_ADAPTER_POOL_EXCLUSION))
            return
        }
        // A parked fill already occupies the single slot, so a preload would only displace it.
        if (hasUncommittedFill) return
        if (!preloadInFlight.compareAndSet(false, true)) return
        // The claimed flag is released because no preload starts. Example: a failure at 10,000 ms
        // on step 0 sets the limit to 15,000, so impressions before 15,000 return here.
        if (timeProvider.elapsedRealtime() < backoffUntilMs.get()) {
            preloadInFlight.set(false)
            return
        }
        startPreload(config)
    }

    internal fun remove(token: LoadToken) {
        synchronized(capLock) {
            activeTokens.remove(token)
        }
    }

    val isPreloadInFlight: Boolean
        get() = preloadInFlight.get()

    val preloadCreatedCount: Int
        get() = preloadsCreated.get()

    val preloadCommittedCount: Int
        get() = preloadsCommitted.get()

    val preloadExpiredUnusedCount: Int
        get() = preloadsExpiredUnused.get()

    val isPreloadAutoDisabled: Boolean
        get() = autoDisabled.get()

    fun depositUncommitted(entry: FillEntry): Boolean {

        // Returns false without touching the slot when caching is off, when the wrapper is already
        // destroyed, or when a preserved fill is not transferable. In those cases the wrapper is
        // not destroyed here.
        if(!this.cacheEnabledProviderHolder.get().invoke()) return false
        val wrapper = entry.wrapper

        if ( wrapper.isDestroyed) return false
        if (entry.source == "preserved" && !wrapper.isTransferable) return false
        // The new entry is swapped in before the old timer is cancelled. Even if the old timer
        // fires, its compareAndSet against the displaced entry fails and cannot clear the new one.
        val displaced = fillEntry.getAndSet(entry)
        fillExpiryJob.getAndSet(null)?.cancel()
        if (displaced != null) {
            logger.i(
                "Displacing uncommitted fill (auction=${displaced.auctionId}) " +
                    "for new (auction=${entry.auctionId})",
            )
            destroyFill(displaced, REASON_DISPLACED)
        }
        // Rendering stays suspended while the fill is parked. Wrapper exceptions are swallowed so
        // that the deposit still completes.
        runCatching { entry.wrapper.suspendRendering() }
        scheduleExpiry(entry)
        metricsTelemetryTracker.track(
            TelemetryMetric.FillDeposited(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                bidPayload = entry.bidPayload,
                inFlight = entry is FillEntry.InFlight,
            ),
        )
        logger.i("Deposited uncommitted fill (auction=${entry.auctionId}, inFlight=${entry is FillEntry.InFlight})")
        return true
    }

    val hasUncommittedFill: Boolean
        get() = fillEntry.get() != null

    fun adoptUncommitted(): FillEntry? {
        // This atomic take makes a concurrent expiry or flush that loses the race see null and do
        // nothing.
        val entry = fillEntry.getAndSet(null) ?: return null
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyedAuctionIds.remove(entry.auctionId)
        runCatching { entry.wrapper.resumeRendering() }
        // Adoption clears preload backoff. Only fills whose source is "preload" count toward the
        // commit rate used by evaluateGuardrail.
        resetPreloadBackoff()
        if (entry.source == "preload") {
            preloadsCommitted.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadCommitted)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillAdopted(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                bidPayload = entry.bidPayload,
            ),
        )
        logger.i("Adopted uncommitted fill (auction=${entry.auctionId}, source=${entry.source})")
        return entry
    }

    fun flushUncommitted(reason: String) {
        // Any running preload is cancelled first, even when the slot turns out to be empty.
        cancelPreload()
        val entry = fillEntry.getAndSet(null) ?: return
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyFill(entry, reason)
    }

    fun flushUncommittedIfOriginatingActivity(activity: Activity) {
        val entry = fillEntry.get() ?: return
        // Compares by identity against either the stored originating activity or the activity
        // found by unwrapping the fill view's context.
        if (entry.originatingActivity === activity ||
            resolveActivity(entry.wrapper.viewContext) === activity
        ) {
            flushUncommitted(REASON_ACTIVITY)
        }
    }

    private fun resolveActivity(context: Context?): Activity? {
        var ctx = context
        // Follows the ContextWrapper chain through baseContext until it finds an Activity. It
        // returns null for a null context or for a chain that contains no Activity.
        while (ctx != null) {
            if (ctx is Activity) return ctx
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        return null
    }

    private fun destroyFill(entry: FillEntry, reason: String) {
        // add returns false for an id already present, which makes a second destroy of the same
        // auction a logged no-op.
        if (!destroyedAuctionIds.add(entry.auctionId)) {
            logger.d("Skipping already-destroyed fill (auction=${entry.auctionId})")
            return
        }
        // For in-flight fills, the pending load is cancelled before the wrapper is torn down.
        cancelPendingLoad(entry)
        if (entry.source == "preload") {
            preloadsExpiredUnused.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadExpiredUnused)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillExpiredUncommitted(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                bidPayload = entry.bidPayload,
                reason = reason,
            ),
        )
        // The destroy reason is tracked before destroy is called. Each call is guarded separately,
        // so a failure in one does not skip the other or the log line.
        runCatching { entry.wrapper.trackDestroyed(reason) }
        runCatching { entry.wrapper.destroy() }
        logger.i("Destroyed uncommitted fill (auction=${entry.auctionId}, source=${entry.source}, reason=$reason)")
    }

    private fun scheduleExpiry(entry: FillEntry) {
        fillExpiryJob.set(
            scope.launch {
                // The delay counts from the entry's creation, not from its deposit. Example: ttlMs
                // 30,000 and a fill created 12,000 ms ago gives a wait of 18,000 ms; a fill
                // already past its TTL expires at once because of the zero floor.
                val elapsed = timeProvider.elapsedRealtime() - entry.createdAt
                delay((entry.ttlMs - elapsed).coerceAtLeast(0))
                // Destroys only if this exact entry is still parked. If it was adopted, flushed or
                // displaced in the meantime, the job ends without acting.
                if (fillEntry.compareAndSet(entry, null)) {
                    fillExpiryJob.getAndSet(null)?.cancel()
                    val reason = if (entry.source == "preload") REASON_PRELOAD_EXPIRED else REASON_TTL
                    destroyFill(entry, reason)
                }
            },
        )
    }

    private fun cancelPendingLoad(entry: FillEntry) {
        if (entry is FillEntry.InFlight) {
            runCatching { entry.pendingLoad.cancel() }
        }
    }

    private fun startPreload(config: PreloadConfig) {
        // The volatile field is read once into a local. When no loader is set, the in-flight claim
        // is released so that later impressions can retry.
        val loader = preloadLoader
        if (loader == null) {
            preloadInFlight.set(false)
            return
        }
        preloadsCreated.incrementAndGet()
        metricsTelemetryTracker.track(TelemetryMetric.PreloadStarted)
        // The job starts lazily so preloadJob holds it before it runs, which lets cancelPreload
        // find and cancel it from its first moment.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            startPreloadJob(loader, this@AdUnitCoordinator, config)
        }
        preloadJob.set(job)
        job.start()
    }

    internal fun coordinatorDepositPreload(entry: FillEntry.Loaded, config: PreloadConfig): Boolean {
        // On false, the wrapper has not been destroyed, and destroyOrphanPreloadWrapper is
        // available to dispose of it.
        val deposited = depositUncommitted(entry)
        if (!deposited) return false
        logger.i("Preloaded fill deposited (auction=${entry.auctionId})")
        return true
    }

    internal fun destroyOrphanPreloadWrapper(entry: FillEntry.Loaded) {
        // This bypasses destroyFill, so no destroyed-id entry and no fill-expiry telemetry are
        // recorded for an entry that never entered the slot.
        runCatching { entry.wrapper.trackDestroyed(REASON_PRELOAD_DEPOSIT_FAILED) }
        runCatching { entry.wrapper.destroy() }
        logger.w("Preload fill rejected by inventory; destroyed orphan (auction=${entry.auctionId})")
    }

    // Exponential backoff: base * factor^step, capped.
    internal fun recordPreloadFailure() {
        // Steps 0, 1 and 2 give 5,000, 10,000 and 20,000 ms. Step 6 gives 320,000, which is capped
        // to 300,000, and every later step stays at the cap.
        val step = backoffStep.getAndIncrement()
        val rawDelay = PRELOAD_BACKOFF_BASE_MS * PRELOAD_BACKOFF_FACTOR.pow(step)
        val delayMs = rawDelay.toLong().coerceAtMost(PRELOAD_BACKOFF_CAP_MS)
        backoffUntilMs.set(timeProvider.elapsedRealtime() + delayMs)
        logger.i("Preload failed; backing off for ${delayMs}ms (step=$step)")
    }

    internal fun resetPreloadBackoff() {
        backoffStep.set(0)
        backoffUntilMs.set(0L)
    }

    fun onPublisherLoadSuccess() {
        resetPreloadBackoff()
    }

    // Disables preloading once enough preloads were created and too few of them got committed.
    internal fun evaluateGuardrail(config: PreloadConfig) {
        val floor = config.commitRateFloorPct
        if (floor <= 0) return
        val created = preloadsCreated.get()
        // Below 5 created preloads the rate is not judged, so a few early misses cannot trip the
        // guardrail.
        if (created < GUARDRAIL_CREATED_FLOOR) return
        if (autoDisabled.get()) return
        val committed = preloadsCommitted.get()
        val commitRate = if (created > 0) committed.toDouble() / created else 0.0
        // Example: floor 40 with 5 created and 1 committed gives 0.2, which is below 0.4, so
        // preloading is disabled. The compareAndSet makes the telemetry fire only once.
        if (commitRate < floor / 100.0 && autoDisabled.compareAndSet(false, true)) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadDisabled(commitRate))
            logger.w("Preload auto-disabled for $adUnitId (commitRate=$commitRate, floor=$floor%)")
        }
    }

    private fun cancelPreload() {
        // Clearing the job and the flag together lets the next qualifying impression start a fresh
        // preload.
        preloadJob.getAndSet(null)?.cancel()
        preloadInFlight.set(false)
    }

    class LoadToken internal constructor(private val owner: AdUnitCoordinator) {
        /**
         * Makes finish idempotent: only the first call removes the token from the owner, and
         * repeat calls do nothing.
         */
        private val finished = AtomicBoolean(false)

        fun finish() {
            if (finished.compareAndSet(false, true)) {
                owner.remove(this)
            }
        }
    }

    // The reason strings are passed to flushUncommitted and destroyFill, and they appear in
    // telemetry and in wrapper.trackDestroyed.
    companion object {
        const val REASON_TTL = "ttl"
        const val REASON_DISPLACED = "displaced"
        const val REASON_MEMORY = "memory"
        const val REASON_ACTIVITY = "activity_destroyed"
        const val REASON_PRIVACY = "privacy_change"
        const val REASON_DEINIT = "deinitialize"
        const val REASON_PRELOAD_EXPIRED = "preload_expired"
        const val REASON_PRELOAD_DEPOSIT_FAILED = "preload_deposit_failed"
        const val REASON_ADAPTER_POOL_EXCLUSION = "adapter_pool_exclusion"
        const val ADAPTER_GOOGLE_WATERFALL = "googleWaterfall"
        const val PRELOAD_BACKOFF_BASE_MS = 5000L
        const val PRELOAD_BACKOFF_FACTOR = 2.0
        const val PRELOAD_BACKOFF_CAP_MS = 300_000L
        const val GUARDRAIL_CREATED_FLOOR = 5
    }
}
