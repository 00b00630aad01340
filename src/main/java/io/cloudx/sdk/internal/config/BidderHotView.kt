package io.cloudx.sdk.internal.config

/**
 * Config values handed to bidder components.
 */
data class BidderHotView(
    val softInitTimeoutMs: Long,
    val bidRequestExtrasTimeoutMs: Long,
    val probeHosts: List<String>?,
    val tokenStrategy: TokenStrategy,
    val tokenMaxAgeMs: Long,
    val connectorRevenueEnabled: Boolean,
)
