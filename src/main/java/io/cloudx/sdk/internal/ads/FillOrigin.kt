/*
 * Carries the config and auction identity of one auction outcome and turns it into a telemetry
 * context; the winning bidder starts unset and is attached later by copying.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.ConfigRevision
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Resolved-config metadata (payload, revision, generation, ad unit and
 * auction) carried with an auction outcome.
 */
internal data class FillOrigin(
    val configPayload: String?,
    val revision: ConfigRevision?,
    val generation: Int,
    val adUnitId: String,
    val adUnitName: String,
    val auctionId: String,
    val winningBidder: AdNetwork? = null,
) {
    fun withWinner(bidder: AdNetwork): FillOrigin = copy(winningBidder = bidder)

    /**
     * Copies fields one to one, sending the ad type by its enum name; the winner's network name
     * stays null unless withWinner was applied first.
     */
    fun toTelemetryAuctionContext(
        adType: AdType,
        orchestrationId: String? = null,
        mediatorName: String = "cloudx",
    ): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adUnitType = adType.name,
        adUnitName = adUnitName,
        mediatorName = mediatorName,
        winningBidderName = winningBidder?.networkName,
        configPayload = configPayload,
    )
}
