/*
 * Describes one failed bidder load, timed by its age in milliseconds; timeoutMs may be null.
 */
package io.cloudx.sdk.internal.tracker

data class BidderLoadFailure(
    val ageMs: Long,
    val stage: String,
    val latencyMs: Long,
    val errorCode: Int,
    val timeoutMs: Long?,
    val format: String,
)
