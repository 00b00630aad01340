package io.cloudx.sdk.internal.initialization

/** Outcome of a per-bidder init gate. */
enum class BidderInitGate {
    /** The auction waited for the bidder's init. */
    WAITED,

    /** The auction did not wait for the bidder's init. */
    NOT_WAITED,
}
