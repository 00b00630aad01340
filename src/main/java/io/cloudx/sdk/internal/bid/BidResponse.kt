package io.cloudx.sdk.internal.bid

/**
 * Missing auction payload defaults to an empty string, not null.
 */
internal data class BidResponse(
    val auctionId: String,
    val seatBids: List<SeatBid>,
    val auctionPayload: String = "",
    val arbiterAuctionPayload: String? = null,
    // Top-level no-bid reason, if any.
    val nbr: Int? = null,
    // Per-seat no-bid reasons.
    val seatNonBids: List<SeatNonBid> = emptyList(),
)
