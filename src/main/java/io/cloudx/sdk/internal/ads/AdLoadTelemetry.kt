/*
 * Pairs a telemetry auction context with its raw auction payload string.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String
)
