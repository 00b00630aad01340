package io.cloudx.sdk.internal.telemetry

/**
 * Side-channel capture of the per-bidder mediation picture from the auction,
 * kept OUTSIDE the [io.cloudx.sdk.internal.tracking.TelemetryTracker] wrappers.
 *
 * The arbiter records here and the FillDeposited call sites drain exactly once at the
 * winner's deposit point.
 *
 * Each call to [setBidOutcomes] adds (or replaces) the entry for its auction id.
 *
 * Only the FIRST [takeBidOutcomes] drains. After that, further records are ignored
 * and every later take returns null.
 *
 * All mutation is guarded by the instance monitor.
 */
internal class BidOutcomeCollector {

    // auctionId -> the auction's (payload, per-bidder outcomes). Taken (drained) once by a deposit point.
    private val auctions = LinkedHashMap<String, AuctionOutcomes>()
    private var consumed = false

    /** Record the outcomes of a freshly-run auction under its auction id. */
    @Synchronized
    fun setBidOutcomes(auctionId: String, auctionPayload: String, outcomes: List<TelemetryBidOutcome>) {
        // A repeated auction id replaces the earlier entry, and the list is copied so that later
        // changes by the caller are not seen here.
        if (!consumed) auctions[auctionId] = AuctionOutcomes(auctionPayload, outcomes.toList())
    }

    /**
     * Drains and returns every cached auction's outcomes for a deposit. The auction producing
     * [impressionSourceAuctionId] keeps its own outcomes (it gets rendered); all
     * others' SERVED bids are reclassified LOADED_NOT_SHOWN, since they won their own auction
     * but were not the one shown. Reclassified entries carry their OWN auction's payload.
     * Null when there is nothing to attach.
     */
    @Synchronized
    fun takeBidOutcomes(impressionSourceAuctionId: String): List<TelemetryBidOutcome>? {
        if (consumed || auctions.isEmpty()) return null
        // This is set before the entries are built, so this first take drains and any later record
        // or take is a no-op.
        consumed = true

        // Every cached auction is flattened in insertion order, since the map keeps the order in
        // which the auctions were recorded.
        val entries = auctions.flatMap { (auctionId, auction) ->
            if (auctionId == impressionSourceAuctionId) auction.bids
            else auction.bids.map {
                // A SERVED bid from an auction other than the impression source becomes
                // LOADED_NOT_SHOWN, and its payload is taken from its own auction.
                it.copy(
                    outcome = if (it.outcome == TelemetryBidOutcome.Outcome.SERVED) {
                        TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN
                    } else {
                        it.outcome
                    },
                    configPayload = auction.payload
                )
            }
        }
        auctions.clear()
        // This is null when every cached auction recorded an empty outcome list, even though this
        // take still consumed the collector.
        return entries.ifEmpty { null }
    }

    private data class AuctionOutcomes(
        val payload: String,
        val bids: List<TelemetryBidOutcome>
    )
}
