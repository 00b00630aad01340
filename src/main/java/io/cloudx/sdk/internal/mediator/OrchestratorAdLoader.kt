/*
 * Orchestrates one ad load across several sources and returns a single ad. load gives each call a
 * fresh OrchestrationOutcome and a queue of owned candidates. It starts the own auction
 * concurrently, then walks the plan's groups until one yields a selected candidate, counting every
 * attempt. It then runs the optional post-bid step, logs the summary and reports the selection.
 * Any cancellation destroys every owned candidate before rethrowing. loadAttempt bounds one
 * mediator load by its timeout, and loadSource does the actual wrapper creation and load; requests
 * that do not concern the orchestration are forwarded to bidLoader.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Logged when a load is cancelled; internal, so it is visible elsewhere in the module.
 */
internal const val ORCHESTRATION_CANCELLED_MESSAGE = "Orchestration cancelled"

/**
 * [AdLoader] for an ad unit with a [Config.LoadPlan]: runs the plan's mediator groups in order
 * (the mediators of one group in parallel, the SDK's own auction beside the first group), picks
 * the winner of a group with [OrchestratorCandidateSelector] (the arbiter), then gives the plan's
 * post-bid mediator a chance to beat the winner's price.
 *
 * Losing candidates are destroyed (mediated) or released to [bidLoader] (own auction).
 */
@Suppress("LongParameterList")
internal class OrchestratorAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val bidLoader: CXAdLoader<T>,
    private val fullscreenWrapperFactory: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> CXResult<T>,
    private val mediatorAdLifecycleTrackerFactory: (TelemetryAuctionContext) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val candidateSelector: OrchestratorCandidateSelector<T> = OrchestratorCandidateSelector(),
) : AdLoader<T> {

    /**
     * Also used by the companion's loadSource, which logs through the loader it receives.
     */
    internal val logger: CloudXLogger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId)

    /**
     * Only the own-auction loader keeps a snapshot, so mediated attempts never show up in it.
     */
    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = bidLoader.lastAuctionSnapshot

    /**
     * Interface entry point; with a null snapshot, bidLoader reads its own.
     */
    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = load(loadStartTimeMs, orchestrationId, null)

    /**
     * Runs the plan. [snapshotResult] is handed to the own-auction step; null lets [bidLoader]
     * read its own snapshot.
     */
    suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        snapshotResult: CXResult<AuctionLoadSnapshot>?,
    ): CXResult<LoadedAd<T>> {
        // A null or blank id (for example "  ") is replaced by a fresh RandomUuidFunction value,
        // so every attempt and telemetry event of this call shares one non-blank id.
        val id = orchestrationId?.takeIf { it.isNotBlank() } ?: RandomUuidFunction()
        // Per call, so counts from concurrent loads never mix.
        val outcome = OrchestrationOutcome()
        // Concurrent because the members of a group load in parallel; it is read only to destroy
        // ads on cancellation.
        val ownedCandidates = ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>()
        try {
            // Structured scope: the auction and group loads are children, so cancelling this load
            // cancels them too, and the block waits for all of them.
            val winner = coroutineScope {
                // The own auction runs beside the first group and competes with it.
                val auction = async { loadAuction(loadStartTimeMs, id, snapshotResult, outcome) }
                // Once this is set, each later iteration returns immediately, so no further group
                // is loaded.
                var selected: OrchestratorAdCandidate<T>? = null
                loadPlan.groups.forEachIndexed { index, group ->
                    if (selected != null) return@forEachIndexed
                    // For example, the first of three groups gets "1/3".
                    val groupPosition = "${index + 1}/${loadPlan.groups.size}"
                    val results = LoadGroupResults(group, this@OrchestratorAdLoader, groupPosition, loadStartTimeMs, id, ownedCandidates)
                        .invoke(this)
                    // Each result is counted once, as loaded only on success. Its revenue is the
                    // price, and OrchestrationOutcome ignores prices that are negative or not
                    // finite.
                    results.forEach { outcome.recordAttempt(it is CXResult.Success, (it as? CXResult.Success)?.value?.loadedAd?.ad?.revenue) }
                    // Failed attempts are dropped here; only loaded candidates compete.
                    val candidates = results.mapNotNull { (it as? CXResult.Success)?.value }.toMutableList()
                    // The auction joins only the first group, so that group's selection waits for
                    // the auction even when a mediator has already filled. A failed auction adds
                    // nothing.
                    if (index == 0) auction.await()?.let { candidates += it }
                    // An empty candidate list leaves selected null, and the loop moves on to the
                    // next group.
                    if (candidates.isNotEmpty()) selected = select(candidates)
                }
                // Reached when the plan has no groups, when every group and the auction came back
                // empty, or when select returned null. A second await returns the same value as
                // the first.
                selected ?: auction.await()
            }
            // Runs after the scope has closed, so every group and auction child has finished.
            val finalWinner = runPostBid(winner, loadStartTimeMs, id, outcome, ownedCandidates)
            val summary = outcome.summary()
            logger.d(
                "Orchestration $id done: attempts=${summary.attemptCount}, loaded=${summary.attemptLoadCount}, " +
                    "postBid=${outcome.postBidAttempted}, winner=${finalWinner?.attempt?.mediatorName}"
            )
            // Reported on a fill and on a no-fill alike.
            trackSelection(id, finalWinner)
            // With no winner after post-bid, the result is a NO_FILL failure.
            return finalWinner?.loadedAd?.toSuccess()
                ?: CloudXErrorCode.NO_FILL.toFailure("No load plan source filled")
        } catch (e: CancellationException) {
            // Cancellation can reach us here while the candidates are still owned, so their
            // wrappers must be destroyed. Rethrowing keeps the cancellation propagating.
            logger.d(ORCHESTRATION_CANCELLED_MESSAGE)
            ownedCandidates.forEach { it.loadedAd.wrapper.destroy() }
            throw e
        }
    }

    /**
     * There is no optimistic path: the full orchestration always runs and blocks, with a new
     * orchestration id.
     */
    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> = OptimisticOutcome.Blocking(load(loadStartTimeMs, null, null))

    override fun release(loadedAd: LoadedAd<T>) {
        // Mediated ads were created here, not by bidLoader, so they are destroyed directly. All
        // others go back to bidLoader.
        if (loadedAd.origin == AdOrigin.EXTERNAL_MEDIATOR) loadedAd.wrapper.destroy() else bidLoader.release(loadedAd)
    }

    /**
     * Render failures, dedup and expiry belong to the own auction, so they are forwarded
     * unchanged.
     */
    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) =
        bidLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    override fun clearAuctionDedup(auctionId: String?) = bidLoader.clearAuctionDedup(auctionId)

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        bidLoader.trackExpiry(telemetry, source)

    /**
     * Loads one mediator of a group within its timeout. A candidate that completes after the
     * timeout is destroyed.
     */
    suspend fun loadAttempt(
        attempt: Config.MediatorAttempt,
        loadStartTimeMs: Long,
        orchestrationId: String,
        floorRevenuePerImpressionUsd: Double? = null,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // Each attempt gets its own context with a fresh auctionId, separate from the
        // orchestration id.
        val attemptContext = attemptContext(attempt, orchestrationId)
        // Passed into the body. Per loadSource, a successful load is stored here even after the
        // timeout has discarded the result.
        val completedCandidate = AtomicReference<OrchestratorAdCandidate<T>?>(null)
        val body = LoadAttemptResult(
            attemptContext, this, loadStartTimeMs, orchestrationId, attempt,
            floorRevenuePerImpressionUsd, completedCandidate,
        )
        val timeoutMs = attempt.timeoutMs
        val result = coroutineScope {
            // A null timeoutMs means the load has no time limit. withTimeoutOrNull cancels the
            // body and yields null once the limit passes.
            if (timeoutMs == null) body.invoke(this) else withTimeoutOrNull(timeoutMs) { body.invoke(this) }
        }
        // A null result means the timeout fired. A candidate that finished loading anyway would
        // otherwise leak, so it is destroyed. With timeoutMs 3000 the message reads "<name> timed
        // out after 3000ms".
        if (result == null) {
            completedCandidate.get()?.loadedAd?.wrapper?.destroy()
            return CloudXErrorCode.MEDIATOR_TIMEOUT.toFailure("${attempt.mediatorName} timed out after ${timeoutMs}ms")
        }
        return result
    }

    private suspend fun loadAuction(
        loadStartTimeMs: Long,
        orchestrationId: String,
        snapshotResult: CXResult<AuctionLoadSnapshot>?,
        outcome: OrchestrationOutcome,
    ): OrchestratorAdCandidate<T>? {
        // A failed snapshot read leaves the auction to read its own snapshot.
        val result = bidLoader.load(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            planningSpanId = RandomUuidFunction(),
            snapshotResult = (snapshotResult as? CXResult.Success)?.value,
        )
        // The auction counts as an attempt just like a mediator, with its ad revenue as the price.
        outcome.recordAttempt(result is CXResult.Success, (result as? CXResult.Success)?.value?.ad?.revenue)
        return when (result) {
            is CXResult.Success -> OrchestratorAdCandidate(CloudXAuctionAttempt, result.value)
            is CXResult.Failure -> {
                // A failure is not fatal: the groups or the post-bid step can still fill.
                logger.d("Own auction did not fill: ${result.error.formattedMessage}")
                null
            }
        }
    }

    /** Picks the winner and disposes of the others. */
    private suspend fun select(candidates: List<OrchestratorAdCandidate<T>>): OrchestratorAdCandidate<T>? {
        // The winner comes from SelectCandidatesFunction using candidateSelector.
        val winner = SelectCandidatesFunction(candidateSelector).invoke(candidates)
        // Identity comparison, so every other candidate is released (auction ads to bidLoader,
        // mediated ads destroyed). If the winner is null, all of them are released.
        candidates.filter { it !== winner }.forEach { release(it.loadedAd) }
        return winner
    }

    /**
     * Asks the post-bid mediator for an ad above the winner's price; a fill replaces the winner.
     */
    private suspend fun runPostBid(
        winner: OrchestratorAdCandidate<T>?,
        loadStartTimeMs: Long,
        orchestrationId: String,
        outcome: OrchestrationOutcome,
        ownedCandidates: ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>,
    ): OrchestratorAdCandidate<T>? {
        // Without a post-bid mediator the flag is set to false and the winner stands.
        val postBid = loadPlan.postBid ?: run {
            outcome.postBidAttempted = false
            return winner
        }
        outcome.postBidAttempted = true
        // The floor is the winner's revenue, for example 0.012. It is null when there is no winner
        // or no revenue, and the post-bid load then runs without a floor.
        val floor = winner?.loadedAd?.ad?.revenue
        val result = loadAttempt(postBid, loadStartTimeMs, orchestrationId, floor)
        // Post-bid is counted in the summary like any other attempt.
        outcome.recordAttempt(result is CXResult.Success, (result as? CXResult.Success)?.value?.loadedAd?.ad?.revenue)
        return when (result) {
            is CXResult.Success -> {
                // Owned from here on, so a cancellation after this point still destroys it.
                ownedCandidates += result.value
                // The previous winner has been replaced and must be disposed of.
                winner?.let { release(it.loadedAd) }
                result.value
            }
            is CXResult.Failure -> {
                // On failure the previous winner, possibly null, is kept.
                logger.d("Post-bid ${postBid.mediatorName} did not beat floor=$floor: ${result.error.formattedMessage}")
                winner
            }
        }
    }

    private fun attemptContext(attempt: Config.MediatorAttempt, orchestrationId: String) = TelemetryAuctionContext(
        auctionId = RandomUuidFunction(),
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adUnitType = adType.name,
        adUnitName = adUnitName,
        mediatorName = attempt.mediatorName,
    )

    private fun trackSelection(orchestrationId: String, winner: OrchestratorAdCandidate<T>?) {
        val telemetry = winner?.loadedAd?.telemetry
        // The winner's own context is reused with this orchestration's id. Without one, a new
        // context is built, and its mediator and bidder names are null when nobody won.
        val auction = telemetry?.auction?.copy(orchestrationId = orchestrationId)
            ?: TelemetryAuctionContext(
                auctionId = RandomUuidFunction(),
                adUnitId = adUnitId,
                orchestrationId = orchestrationId,
                adUnitType = adType.name,
                adUnitName = adUnitName,
                mediatorName = winner?.attempt?.mediatorName,
                winningBidderName = winner?.loadedAd?.ad?.networkName,
            )
        // The error is set only on a no-fill. The payload is empty when the winner has no
        // telemetry.
        eventTelemetryTracker.trackOrchestratorSelection(
            auction = auction,
            auctionPayload = telemetry?.auctionPayload.orEmpty(),
            error = if (winner == null) CloudXErrorCode.NO_FILL.toCloudXError() else null,
        )
    }

    /** The SDK's own auction, as the attempt its candidates carry. */
    private object CloudXAuctionAttempt : Config.MediatorAttempt {
        /**
         * Names the own auction in logs and telemetry. timeoutMs is null, so the auction itself is
         * never timed out through this attempt.
         */
        override val mediatorName: String = "CloudX"
        override val mediatorDisplayName: String = "CloudX"
        override val mediatorExtras: Bundle get() = Bundle.EMPTY
        override val timeoutMs: Long? = null
    }

    companion object {
        /**
         * Creates the attempt's wrapper and loads it with [floorRevenuePerImpressionUsd]; a loaded
         * candidate is also stored in [completedCandidate] so a caller that gave up can destroy it.
         */
        suspend fun <T : AdWrapper> loadSource(
            attemptContext: TelemetryAuctionContext,
            loader: OrchestratorAdLoader<T>,
            loadStartTimeMs: Long,
            orchestrationId: String,
            attempt: Config.MediatorAttempt,
            floorRevenuePerImpressionUsd: Double?,
            completedCandidate: AtomicReference<OrchestratorAdCandidate<T>?>,
        ): CXResult<OrchestratorAdCandidate<T>> {
            // Each attempt gets a lifecycle tracker bound to its own context.
            val tracker = loader.mediatorAdLifecycleTrackerFactory(attemptContext)
            // A failed wrapper creation is returned as is; there is nothing to destroy.
            val wrapper = when (val created = loader.fullscreenWrapperFactory(attempt, tracker)) {
                is CXResult.Success -> created.value
                is CXResult.Failure -> return created
            }
            // If the load is cancelled (including by a timeout), the wrapper is destroyed before
            // the cancellation continues.
            val loaded = try {
                wrapper.load(AdWrapperLoadParams(floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd))
            } catch (e: CancellationException) {
                wrapper.destroy()
                throw e
            }
            return when (loaded) {
                is CXResult.Success -> {
                    // The telemetry copies the attempt context with the network that filled as the
                    // winning bidder, and its payload is empty.
                    val candidate = OrchestratorAdCandidate(
                        attempt = attempt,
                        loadedAd = LoadedAd(
                            wrapper = wrapper,
                            ad = loaded.value,
                            telemetry = AdLoadTelemetry(attemptContext.copy(winningBidderName = loaded.value.networkName), ""),
                            origin = AdOrigin.EXTERNAL_MEDIATOR,
                        ),
                    )
                    // Set before returning, so a caller whose timeout has already fired can still
                    // find and destroy the ad.
                    completedCandidate.set(candidate)
                    // The latency is measured from the orchestration's start, not from this
                    // attempt's start.
                    loader.logger.d(
                        "${attempt.mediatorName} loaded in ${loader.timeProvider.uptimeMillis() - loadStartTimeMs}ms " +
                            "(orchestration=$orchestrationId)"
                    )
                    candidate.toSuccess()
                }
                is CXResult.Failure -> {
                    // A wrapper that failed to load is destroyed here, because no caller will ever
                    // own it.
                    wrapper.destroy()
                    loaded
                }
            }
        }
    }
}
