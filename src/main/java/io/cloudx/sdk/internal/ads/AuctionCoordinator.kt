package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.nonBidSummary
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Performs a single bid request and returns the resulting [Auction] (auction id, ranked bids,
 * and bid payloads) on success, or propagates the Failure [CXResult] from network/parsing.
 */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
    private val neftaService: CXNeftaService? = null,
    /** Passed to the bid request payload to control arbiter signals. */
    private val arbiterEnabled: Boolean = false,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /** When set, notified of the payload's emptied token slots before each bid request. */
    private val bidTokenRefiller: BidTokenRefiller? = null,
) {

    /**
     * Runs the bid/auction step for [auctionId] and returns the resulting [Auction] (auction id,
     * ranked bids, and bid payloads) on success, or the Failure [CXResult] propagated from
     * network/parsing.
     *
     * A successful network call whose response carries no bids is mapped to a [CloudXErrorCode.NO_FILL]
     * failure with a "No bids to load" message — the empty case is an error outcome, not a distinct
     * success type. Records LOAD_TO_BID and BID_TO_AUCTION metrics and emits the BID_REQUEST telemetry
     * event.
     *
     * @param orchestrationId Orchestration identifier, passed to the bid request, the telemetry
     *   context and the resulting auction. Null if orchestration is not in use.
     */
    suspend fun runAuction(
        auctionId: String,
        loadStartTimeMs: Long = 0,
        orchestrationId: String? = null,
    ): CXResult<Auction> {
        // The default of 0 means no load start time is known, so LOAD_TO_BID is skipped. Example:
        // a load started at uptime 1000 ms and reaching this line at 1250 ms records 250.
        if (loadStartTimeMs > 0L) {
            val loadToBid = timeProvider.uptimeMillis() - loadStartTimeMs
            metricsTelemetryTracker.track(TelemetryMetric.LoadToBid(loadToBid))
        }

        /************************ Create bid request payload ************************/
        val bidToAuctionStart = timeProvider.uptimeMillis()
        // The ad unit id is sent as the placement id, and the extras provider is passed through as
        // the lambda itself, not as a map read here.
        val bidRequestPayload = bidSignalsProvider.createBidRequestPayload(
            auctionId = auctionId,
            adUnitId = adUnitId,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
        )

        // BID_TO_AUCTION measures only the time spent building the payload, not the network call.
        // Both readings come from uptime, so a change to the wall clock cannot skew them.
        metricsTelemetryTracker.track(
            TelemetryMetric.BidToAuction(timeProvider.uptimeMillis() - bidToAuctionStart)
        )
        
        /************************ Create telemetry auction context ************************/
        val telemetryAuction = TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adUnitType = adType.name, // TODO create single source of truth for ad type names
            adUnitName = adUnitName,
            network = "cloudx",
        )
        
        /************************ Request bids ************************/
        // Report the token slots emptied by this payload before the request is made.
        if (bidRequestPayload.emptiedTokenSlots.isNotEmpty()) {
            // This runs before the request is sent, so the refiller hears about emptied slots even
            // if the request later fails. It is skipped when no slots were emptied or no refiller
            // is set.
            bidTokenRefiller?.onBidRequestSent(bidRequestPayload.emptiedTokenSlots)
        }
        // Failures from the network call or from parsing come back unchanged as the result of this
        // method; only the empty-bids case is turned into a failure here.
        val bidResult = bidApi.requestBid(appKey, bidRequestPayload, telemetryAuction)
        
        // Extract request payload from Success or Failure for telemetry
        val requestPayload = when (bidResult) {
            is CXResult.Success -> 
                bidResult.value.auctionPayload
            is CXResult.Failure -> ""
        }
        // The BID_REQUEST event is emitted on both success and failure; on failure it carries an
        // empty payload, because only a successful response holds the auction payload.
        eventTelemetryTracker.trackBidRequest(telemetryAuction, requestPayload)

        /************************ Return Auction or failure ************************/
        return when (bidResult) {
            is CXResult.Success -> bidResult
                .value
                .toAuction(auctionId, orchestrationId)
                .let {
                    // Bids come only from the seats, so a successful response whose seats hold no
                    // bids, or that has no seats, ends here as a NO_FILL failure and never as an
                    // Auction with an empty list.
                    if (it.bids.isEmpty()) {
                        // The non-bid summary is appended only when it is non-null, so the message
                        // is either "No bids to load" alone or that text followed by the summary.
                        val summary = nonBidSummary(bidResult.value)
                        val message = if (summary != null) "No bids to load. $summary" else "No bids to load"
                        CloudXErrorCode.NO_FILL.toFailure(message)
                    } else {
                        // The bids are already sorted ascending by rank, so the first bid in the
                        // list has the lowest rank.
                        it.toSuccess()
                    }
                }
            is CXResult.Failure -> bidResult
        }
    }

    /**
     * Maps a [BidResponse] to an [Auction]: pools every seat's bids (in [BidResponse.seatBids]
     * order), sorts them ascending by [Bid.rank] (stable, so equal-ranked bids keep server order),
     * and carries [auctionId] plus the response's bid and arbiter payloads.
     */
    private fun BidResponse.toAuction(auctionId: String, orchestrationId: String?): Auction =
        Auction(
            id = auctionId,
            bids = seatBids
                .asSequence()
                .flatMap { sb -> sb.bids }
                .sortedBy { it.rank }
                .toList(),
            bidRequestPayload = auctionPayload,
            arbiterAuctionPayload = arbiterAuctionPayload,
            orchestrationId = orchestrationId,
        )
}
