/*
 * A private holder for a nullable nbr code and a list of SeatNonBid entries.
 */
package io.cloudx.sdk.internal.bid

private data class NonBidInfo(
    val nbr: Int?,
    val seatNonBids: List<SeatNonBid>,
)
