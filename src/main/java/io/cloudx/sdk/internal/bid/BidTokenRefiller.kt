package io.cloudx.sdk.internal.bid

/**
 * Background refill of bid tokens: after a foreground bid request leaves some networks with no
 * usable token, start a background collection so a later request can bid on them.
 *
 * Fire-and-forget.
 */
internal interface BidTokenRefiller {

    /**
     * Starts the background collection for the [emptied] targets, each keyed by its own
     * [BidTokenRefillTarget.adUnitId], never a CloudX placement id.
     */
    fun onBidRequestSent(emptied: Set<BidTokenRefillTarget>)
}
