package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/**
 * One auction's result: its id, the bids ascending by rank, the response's payloads and the
 * orchestration id it ran under (null if none).
 */
internal data class Auction(
    val id: String,
    val bids: List<Bid>,
    val bidRequestPayload: String,
    val arbiterAuctionPayload: String?,
    val orchestrationId: String?,
)
