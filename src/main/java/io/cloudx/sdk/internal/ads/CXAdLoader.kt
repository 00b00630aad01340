/*
 * Runs one auction per load through AuctionCoordinator and turns its ranked bids into a loaded ad.
 * runAuction records the auction in lastAuctionSnapshot, and bidContexts wraps each bid. loadBid
 * waits for the bid's adapter to initialize, builds a wrapper, loads it under a timeout and
 * destroys it if it fails. Each auction's outcome goes out as filled or unfilled on the shared
 * auctionResults flow, and servedAuctions keeps a filled auction from being reported twice.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the SDK's own auction for one ad unit and loads the bids in rank order, each through the
 * wrapper [loadedAdProvider] builds for it, until one loads within [adapterLoadTimeoutMillis].
 */
internal class CXAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    private val loadedAdProvider: suspend (BidContext) -> LoadedAd<T>,
    private val isOptimisticLoadingEnabled: Boolean = false,
    private val isPostBidEnabled: Boolean = false,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome = {
        AdapterInitOutcome(initializeTimeMs = 0L, failed = false)
    },
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : AdLoader<T> {

    /** Auction context (null before the first auction) and the auction payload of the response. */
    data class AuctionSnapshot(
        val context: TelemetryAuctionContext?,
        val auctionPayload: String,
    )

    private val logger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    // Volatile because runAuction writes it from the loading coroutine while managers read it from
    // other threads for load metrics. A new auction's context is stored with an empty payload
    // before the request is sent, so readers already see the new id; the payload is filled in once
    // the auction succeeds.
    @Volatile
    override var lastAuctionSnapshot: AuctionSnapshot = AuctionSnapshot(null, "")
        private set

    /** Auctions whose ad was handed out; each reports its filled result once. */
    private val servedAuctions: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Entry point for the interface: forwards with no planning span and no config snapshot, so the
    // constructor's adapter timeout applies.
    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = load(loadStartTimeMs, orchestrationId, null, null)

    /**
     * [snapshotResult] is the config snapshot the caller already read for this load; its adapter
     * timeout wins over the constructor's.
     */
    suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        planningSpanId: String?,
        snapshotResult: AuctionLoadSnapshot?,
    ): CXResult<LoadedAd<T>> {
        planningSpanId?.let { logger.d("Load in planning span $it") }
        // Example: a snapshot timeout of 3000 with a constructor value of 5000 loads each bid
        // under 3000 ms; a null snapshot uses 5000.
        val timeoutMs = snapshotResult?.adapterLoadTimeoutMillis ?: adapterLoadTimeoutMillis
        // On auction failure runAuction has already emitted the unfilled result, so the failure is
        // returned without emitting again.
        val auction = when (val result = runAuction(loadStartTimeMs, orchestrationId)) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> return result
        }

        var lastError: CloudXError? = null
        // Bids are tried one at a time in rank order, so a lower bid loads only after every bid
        // above it failed. With bids A, B and C, where A times out and B's adapter failed to
        // initialize, C is returned.
        for (bidContext in auction.bidContexts()) {
            when (val attempt = loadBid(bidContext, timeoutMs)) {
                is CXResult.Success -> {
                    onServed(bidContext)
                    return attempt
                }

                is CXResult.Failure -> lastError = attempt.error
            }
        }
        // Reached only when every bid failed or there were none, so the auction is reported
        // unfilled exactly once here.
        emitAuctionResult(auction.id, filled = false, auction.bidRequestPayload)
        // Returns the error of the last bid tried; with no bids at all it is NO_FILL.
        return lastError?.toFailure() ?: CloudXErrorCode.NO_FILL.toFailure("No bid loaded")
    }

    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> = loadOrOptimistic(scope, loadStartTimeMs, null)

    /**
     * With optimistic loading on, the top-ranked bid's ad is handed over at once while its
     * wrapper keeps loading in [scope]; otherwise this is a blocking [load].
     */
    suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
        snapshotResult: AuctionLoadSnapshot?,
    ): OptimisticOutcome<T> {
        // With the flag off the outcome is always Blocking, wrapping the same result a plain load
        // would give.
        if (!isOptimisticLoadingEnabled) {
            return OptimisticOutcome.Blocking(
                load(loadStartTimeMs, null, null, snapshotResult)
            )
        }
        val timeoutMs = snapshotResult?.adapterLoadTimeoutMillis ?: adapterLoadTimeoutMillis
        val auction = when (val result = runAuction(loadStartTimeMs, null)) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> return OptimisticOutcome.Blocking(result)
        }
        // Only the top-ranked bid is used; this path does not fall back to lower bids.
        val bidContext = auction.bidContexts().first()
        // A failed adapter init ends the load here and reports the auction unfilled; no wrapper
        // has been built yet.
        adapterInitFailure(bidContext)?.let { failure ->
            emitAuctionResult(auction.id, filled = false, auction.bidRequestPayload)
            return OptimisticOutcome.Blocking(failure)
        }
        val loadedAd = loadedAdProvider(bidContext).withTelemetry(bidContext)
        // The wrapper load runs in the caller's scope, so cancelling that scope cancels it. On
        // failure the wrapper is destroyed and the auction is reported unfilled; the caller reads
        // the result through the Deferred.
        val pendingLoad = scope.async {
            val result = loadWrapper(loadedAd, bidContext, timeoutMs)
            if (result is CXResult.Failure) {
                loadedAd.wrapper.destroy()
                emitAuctionResult(auction.id, filled = false, auction.bidRequestPayload)
            }
            result
        }
        // The auction is reported filled at hand-over, before the creative load finishes.
        onServed(bidContext)
        return OptimisticOutcome.Optimistic(loadedAd, pendingLoad)
    }

    // Removing the auction id lets a later serve of the same auction report filled again; an ad
    // without telemetry is only destroyed.
    override fun release(loadedAd: LoadedAd<T>) {
        loadedAd.telemetry?.auction?.auctionId?.let(servedAuctions::remove)
        loadedAd.wrapper.destroy()
    }

    // Only logs the failure; no telemetry or auction result is sent.
    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        logger.w("Render failed for bidder ${bidder ?: "unknown"} after ${latencyMs}ms: ${error.formattedMessage}")
    }

    override fun clearAuctionDedup(auctionId: String?) {
        if (auctionId == null) servedAuctions.clear() else servedAuctions.remove(auctionId)
    }

    // Ads with no telemetry are not reported. The bid payload is passed empty, and the hold start
    // is taken at call time from AppBackgroundLatch.
    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        telemetry ?: return
        reportBidExpiry(
            eventTelemetryTracker = eventTelemetryTracker,
            trackMetric = metricsTelemetryTracker::track,
            auction = telemetry.auction,
            auctionPayload = telemetry.auctionPayload,
            bidPayload = "",
            source = source,
            heldSince = AppBackgroundLatch.mark(),
        )
    }

    private suspend fun runAuction(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<Auction> {
        // A fresh random id per load, so each load is its own auction in telemetry and in
        // servedAuctions.
        val auctionId = randomUUID()
        lastAuctionSnapshot = AuctionSnapshot(auctionContext(auctionId, orchestrationId), "")
        val result = auctionCoordinator.runAuction(auctionId, loadStartTimeMs, orchestrationId)
        when (result) {
            is CXResult.Success -> lastAuctionSnapshot =
                lastAuctionSnapshot.copy(auctionPayload = result.value.bidRequestPayload)

            is CXResult.Failure -> emitAuctionResult(auctionId, filled = false, "")
        }
        return result
    }

    private fun Auction.bidContexts(): List<BidContext> = bids.map { bid ->
        BidContext(
            auctionId = id,
            adUnitId = adUnitId,
            adUnitName = adUnitName,
            adType = adType,
            auctionPayload = bidRequestPayload,
            arbiterAuctionPayload = arbiterAuctionPayload,
            bid = bid,
            orchestrationId = orchestrationId,
        )
    }

    /** Waits for the bid's adapter to initialize; the failure to report when it did not. */
    private suspend fun adapterInitFailure(bidContext: BidContext): CXResult.Failure? {
        // Suspends until the network's adapter finishes initializing; the default provider reports
        // success at once, so with it no bid is skipped.
        if (!awaitAdapterInitConcluded(bidContext.bid.adNetwork).failed) return null
        logger.w("Skipping bid of ${bidContext.bid.adNetwork.networkName}: adapter init failed")
        return CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(bidContext.bid.adNetwork.networkName)
    }

    private suspend fun loadBid(bidContext: BidContext, timeoutMs: Long): CXResult<LoadedAd<T>> {
        // A bid whose adapter failed init is skipped without building a wrapper, and its failure
        // becomes the candidate last error.
        adapterInitFailure(bidContext)?.let { return it }
        val loadedAd = loadedAdProvider(bidContext).withTelemetry(bidContext)
        return when (val result = loadWrapper(loadedAd, bidContext, timeoutMs)) {
            is CXResult.Success -> loadedAd.copy(ad = result.value).toSuccess()
            is CXResult.Failure -> {
                // Destroyed here because a failed wrapper is never returned to the caller, who
                // therefore could not release it.
                loadedAd.wrapper.destroy()
                result
            }
        }
    }

    /** Loads the wrapper with a timeout, recording the adapter load metric and the load event. */
    private suspend fun loadWrapper(
        loadedAd: LoadedAd<T>,
        bidContext: BidContext,
        timeoutMs: Long,
    ): CXResult<CloudXAd> {
        // The context names the bid's raw network name as winner, so the metric and the event show
        // which bidder was tried.
        val auction = auctionContext(bidContext.auctionId, bidContext.orchestrationId)
            .copy(winningBidderName = bidContext.bid.networkNameRaw)
        val start = timeProvider.uptimeMillis()
        // On timeout withTimeoutOrNull cancels the wrapper load and yields null, which becomes an
        // ADAPTER_LOAD_TIMEOUT failure. For example, an adapter that never answers under a 5000 ms
        // timeout fails after about 5000 ms.
        val result: CXResult<CloudXAd> = withTimeoutOrNull(timeoutMs) {
            loadedAd.wrapper.load(AdWrapperLoadParams())
        } ?: CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toFailure("Adapter load timed out after ${timeoutMs}ms")
        val error = (result as? CXResult.Failure)?.error
        // The AdapterLoad metric is tracked for every attempt, whether it succeeds, errors or
        // times out, with the elapsed uptime as its duration.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                auction = auction,
                auctionPayload = bidContext.auctionPayload,
                bidPayload = bidContext.bidPayload,
                duration = timeProvider.uptimeMillis() - start,
                error = error?.toTelemetryError(),
            )
        )
        if (error == null) {
            eventTelemetryTracker.trackLoadSuccess(auction, bidContext.auctionPayload, bidContext.bidPayload)
        } else {
            logger.w("Bid of ${bidContext.bid.adNetwork.networkName} failed to load: ${error.formattedMessage}")
        }
        return result
    }

    private fun LoadedAd<T>.withTelemetry(bidContext: BidContext): LoadedAd<T> = copy(
        bid = bidContext.bid,
        telemetry = AdLoadTelemetry(
            auctionContext(bidContext.auctionId, bidContext.orchestrationId)
                .copy(winningBidderName = bidContext.bid.networkNameRaw),
            bidContext.auctionPayload,
        )
    )

    private fun auctionContext(auctionId: String, orchestrationId: String?) = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adUnitType = adType.name,
        adUnitName = adUnitName,
    )

    private fun onServed(bidContext: BidContext) {
        // add returns false for an auction already served, so a second serve of the same auction
        // emits nothing.
        if (servedAuctions.add(bidContext.auctionId)) {
            emitAuctionResult(bidContext.auctionId, filled = true, bidContext.auctionPayload)
        }
    }

    private fun emitAuctionResult(auctionId: String, filled: Boolean, auctionPayload: String) {
        // tryEmit never suspends the loader. With no subscriber the result is discarded, and a
        // subscriber lagging more than 64 results behind loses it.
        _auctionResults.tryEmit(
            AuctionResult(
                adType = adType,
                auctionId = auctionId,
                adUnitId = adUnitId,
                filled = filled,
                auctionPayload = auctionPayload,
                postBid = isPostBidEnabled,
            )
        )
    }

    companion object {
        /**
         * Shared by every CXAdLoader instance, so one collector sees the auction outcomes of all
         * ad units.
         */
        private val _auctionResults = MutableSharedFlow<AuctionResult>(extraBufferCapacity = 64)

        /** Auction outcomes of every loader, read by ILRD to enrich revenue events. */
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }
}
