/*
 * Holds one bidder load failure, stamped with the uptime in milliseconds when it occurred.
 */
package io.cloudx.sdk.internal.tracker

internal data class BidderLoadFailureRecord(
    val occurredAtUptimeMs: Long,
    val stage: String,
    val latencyMs: Long,
    val errorCode: Int,
    val timeoutMs: Long?,
    val format: String,
)
