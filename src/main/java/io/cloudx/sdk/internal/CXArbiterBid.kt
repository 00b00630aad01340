/*
 * Packages one CloudX bid's network, revenue and payloads as an arbiter bid.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

import kotlin.collections.emptyMap

/**
 * Platform is fixed to CLOUDX and extras are left empty; the placement and arbiter payloads may be
 * null.
 */
internal class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CLOUDX,
    extras = emptyMap()
)
