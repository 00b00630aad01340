/*
 * Sums up one bidder's load and render failure counts, its listed failures, and a nullable
 * last-success age.
 */
package io.cloudx.sdk.internal.tracker

data class BidderLoadOutcome(
    val bidder: String,
    val lastSuccessAgeMs: Long?,
    val loadFailures: Int,
    val renderFailures: Int,
    val failures: List<BidderLoadFailure>,
)
