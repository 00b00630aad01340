package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AuctionResult
import java.util.concurrent.ConcurrentHashMap

/**
 * The two per-service "memory" maps the ILRD tracker carries across pipeline swaps, bundled as [AdType]-keyed references.
 */
internal class IlrdCarryState(
    val noFillAuctions: ConcurrentHashMap<AdType, AuctionResult>,
    val postBidFills: ConcurrentHashMap<AdType, IlrdTracker.PostBidFill>,
)
