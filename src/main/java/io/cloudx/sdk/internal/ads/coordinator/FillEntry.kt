package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.Deferred

/**
 * Sealed shape distinguishing a fill that is [InFlight] (an `async` load is still running)
 * from a fill that is already [Loaded] (wrapper available for immediate hand-off).
 *
 * @param wrapper         The [TransferableFillWrapper] carrying the ad (or a pending load).
 * @param auctionContext  The [TelemetryAuctionContext] from the auction that produced this fill.
 * @param auctionPayload  Canonical auction payload string.
 * @param bidPayload      Canonical bid payload string.
 * @param auctionId       The auction ID.
 * @param createdAt       Timestamp in millis at which this entry was deposited.
 * @param ttlMs           Time-to-live in milliseconds from [createdAt].
 * @param originatingActivity Activity active when the preserved load started, if applicable.
 * @param source          The preserved-load policy source; defaults to `"preserved"`.
 */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    val createdAt: Long,
    val ttlMs: Long,
    val originatingActivity: Activity?,
    val source: String = "preserved",
) {
    /**
     * A preserved load that is actively in-flight (load `async` running).
     *
     * @param pendingLoad The [Deferred] result of the active preserved load.
     */
    internal class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        val pendingLoad: Deferred<CXResult<CloudXAd>>,
        source: String = "preserved",
    ) : FillEntry(wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, originatingActivity, source)

    /**
     * A preserved load that has already succeeded; the wrapper is available for immediate
     * hand-off.
     */
    internal class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        source: String = "preserved",
    ) : FillEntry(wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, originatingActivity, source)
}
