/*
 * Defines what an ad-unit manager relies on to get ads. The manager calls load or loadOrOptimistic
 * to get a LoadedAd and reads lastAuctionSnapshot for its telemetry. It hands ads it won't show
 * back through release. clearAuctionDedup and trackExpiry keep the loader's served-auction
 * bookkeeping and its expiry reporting in step with ads the caller drops or lets expire.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope

/**
 * Loads ads of one ad unit, each as a [LoadedAd].
 */
internal interface AdLoader<T : AdWrapper> {

    /** Auction context and payload of the most recent load. */
    val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot

    suspend fun load(
        loadStartTimeMs: Long = 0,
        orchestrationId: String? = null,
    ): CXResult<LoadedAd<T>>

    /** Like [load]; may hand the ad over before its creative finished loading. */
    suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long = 0,
    ): OptimisticOutcome<T>

    /** Gives back a loaded ad that will not be shown; it is destroyed. */
    fun release(loadedAd: LoadedAd<T>)

    fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long)

    /** Forgets [auctionId] (all auctions when null) in the served-auction set. */
    fun clearAuctionDedup(auctionId: String? = null)

    fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source)
}
