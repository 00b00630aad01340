/*
 * Groups a list of Bid values together as one seat's bids.
 */
package io.cloudx.sdk.internal.bid

internal data class SeatBid(val bids: List<Bid>)
