/*
 * Carries one bid together with the auction and ad unit it belongs to.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType

internal data class BidContext(
    val auctionId: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val bid: Bid,
    val revenue: Double = bid.revenue,
    val orchestrationId: String? = null,
) {
    /**
     * Both payloads are read from bid on each access rather than stored separately.
     */
    val bidPayload: String by bid::bidPayload
    val arbiterBidPayload: String? by bid::arbiterBidPayload
}
