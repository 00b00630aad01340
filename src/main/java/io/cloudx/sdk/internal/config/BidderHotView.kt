package io.cloudx.sdk.internal.config

/**
 * Config values handed to bidder components.
 */
internal data class BidderHotView(
    val softInitTimeoutMs: Long,
    val bidRequestExtrasTimeoutMs: Long,
    val probeHosts: List<String>?,
    val tokenStrategy: TokenStrategy,
    val tokenMaxAgeMs: Long,
    val connectorRevenueEnabled: Boolean,
)

/** The bidder fields that apply without a restart (everything but initData). */
internal fun Config.Bidder.hotView(): BidderHotView = BidderHotView(
    softInitTimeoutMs = softInitTimeoutMs,
    bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs,
    probeHosts = probeHosts,
    tokenStrategy = tokenStrategy,
    tokenMaxAgeMs = tokenMaxAgeMs,
    connectorRevenueEnabled = connectorRevenueEnabled,
)
