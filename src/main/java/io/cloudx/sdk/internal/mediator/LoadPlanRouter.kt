package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope

/**
 * [AdLoader] that routes each ad load to the loader matching the snapshot's
 * `loadPlan`: an [OrchestratorAdLoader] built by [orchestratorFor] when a plan is
 * present, otherwise [cxAdLoader].
 *
 * `lastAuctionSnapshot` is read from the loader used for the most recent load;
 * `release`, `recordBidderRenderFailure`, `clearAuctionDedup` and `trackExpiry`
 * always delegate to [cxAdLoader].
 */
internal class LoadPlanRouter<T : AdWrapper>(
    private val cxAdLoader: CXAdLoader<T>,
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val orchestratorFor: (Config.LoadPlan) -> OrchestratorAdLoader<T>,
    /** Seed for the last seen plan; `null` means none seen yet. */
    initialPlan: Config.LoadPlan? = null,
) : AdLoader<T> {

    /** The loader used by the most recent (or in-flight) `load` / `loadOrOptimistic`. */
    @Volatile
    private var lastLoader: AdLoader<T> = cxAdLoader

    /**
     * The most recent plan the snapshot exposed; used as the fallback when a later snapshot read
     * fails. `null` ⇒ unmediated / first sight.
     */
    @Volatile
    private var lastPlan: Config.LoadPlan? = initialPlan

    /**
     * Follows whichever loader ran the latest load, so it can switch between cxAdLoader and an
     * orchestrator across calls.
     */
    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = lastLoader.lastAuctionSnapshot

    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = route(
        loadStartTimeMs,
        orchestrationId,
        cloudXLoad = { read ->
            // Hand CXAdLoader the snapshot already read here so routing and loading use the same one.
            cxAdLoader.load(
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                planningSpanId = randomUUID(),
                snapshotResult = read,
            )
        },
        completed = { it },
    )

    /**
     * orchestrationId is always null on this path, and orchestrator results are always wrapped as
     * Blocking, never optimistic.
     */
    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> = route(
        loadStartTimeMs,
        orchestrationId = null,
        cloudXLoad = { read ->
            // Pass our pre-read snapshot to CXAdLoader so the inner load
            // doesn't read a different one.
            cxAdLoader.loadOrOptimistic(scope, loadStartTimeMs, read)
        },
        completed = { OptimisticOutcome.Blocking(it) },
    )

    /**
     * Delegates to cxAdLoader even when an orchestrator produced the ad.
     */
    override fun release(loadedAd: LoadedAd<T>) = cxAdLoader.release(loadedAd)

    override fun recordBidderRenderFailure(
        bidder: String?,
        error: CloudXError,
        latencyMs: Long,
    ) = cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    override fun clearAuctionDedup(auctionId: String?) = cxAdLoader.clearAuctionDedup(auctionId)

    override fun trackExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) = cxAdLoader.trackExpiry(telemetry, source)

    /**
     * Reads the snapshot and picks the loader.
     *
     * For [CXResult.Failure]: fall back to the most recently seen plan and orchestrate with it;
     * with no such plan, hand the failure to [completed] directly.
     *
     * For [CXResult.Success]: use `read.loadPlan`. A plan is remembered and orchestrated; no plan
     * clears the remembered one and runs [cloudXLoad] with the snapshot.
     *
     * Orchestrator results are passed through [completed]; [cloudXLoad]'s result is returned as is.
     */
    private suspend fun <R> route(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        cloudXLoad: suspend (AuctionLoadSnapshot) -> R,
        completed: (CXResult<LoadedAd<T>>) -> R,
    ): R {
        // Read once per load; both the routing choice and the chosen loader use this one result.
        val snapshotResult = loadSnapshotProvider()
        return when (snapshotResult) {
            is CXResult.Failure -> {
                // With no remembered plan, a failed read cannot be routed, so lastLoader is reset
                // to cxAdLoader and the failure is handed to completed without any load.
                val plan = lastPlan ?: return run {
                    lastLoader = cxAdLoader
                    completed(snapshotResult)
                }
                // A failed read still runs the orchestrator for the last seen plan, which receives
                // the Failure itself rather than a snapshot.
                completed(orchestrate(plan, loadStartTimeMs, orchestrationId, snapshotResult))
            }

            is CXResult.Success -> {
                val readResult = snapshotResult.value
                when (val plan = readResult.loadPlan) {
                    null -> {
                        // Clearing the plan here means a later failed read falls back to
                        // cxAdLoader's path instead of orchestrating a plan the snapshot no longer
                        // carries.
                        lastPlan = null
                        lastLoader = cxAdLoader
                        cloudXLoad(readResult)
                    }

                    else -> {
                        // Remembered before orchestrating so a later failed read can still use
                        // this plan.
                        lastPlan = plan
                        completed(orchestrate(plan, loadStartTimeMs, orchestrationId, snapshotResult))
                    }
                }
            }
        }
    }

    private suspend fun orchestrate(
        plan: Config.LoadPlan,
        loadStartTimeMs: Long,
        orchestrationId: String?,
        snapshotResult: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        // orchestratorFor is called on every orchestrated load, including repeated loads with the
        // same plan.
        val orchestrator = orchestratorFor(plan)
        // Set before load suspends, so lastAuctionSnapshot reads the in-flight orchestrator while
        // the load is still running.
        lastLoader = orchestrator
        return orchestrator.load(loadStartTimeMs, orchestrationId, snapshotResult)
    }
}
