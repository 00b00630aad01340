package io.cloudx.sdk.internal

// Keys for auction and bid payload values.
internal object CXAdValueKey {
    /**
     * The arbiter keys differ from the plain ones, so both payload kinds can be stored side by
     * side.
     */
    const val AUCTION_PAYLOAD = "auction_payload"
    const val BID_PAYLOAD = "bid_payload"
    const val ARBITER_AUCTION_PAYLOAD = "arbiter_auction_payload"
    const val ARBITER_BID_PAYLOAD = "arbiter_bid_payload"
}
