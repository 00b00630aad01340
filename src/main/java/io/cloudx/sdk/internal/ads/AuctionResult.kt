package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

/**
 * Auction outcome describing the result of network bidding or orchestration (mediation)
 * for an ad object.
 *
 * @property adType The ad type
 * @property auctionId The auction identifier for this auction
 * @property adUnitId The ad unit identifier
 * @property filled Whether the ad object filled
 * @property auctionPayload The cloudx bid response payload
 * @property postBid Whether the request is part of a post-bid auction
 */
internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
    val auctionPayload: String = "",
    val postBid: Boolean = false,
)
