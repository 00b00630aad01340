/*
 * Builds a comparable key for one attempt from its telemetry context, using data-class equality on
 * the auction id, orchestration id and config payload.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

internal data class OrchestratorAttemptIdentity(
    val auctionId: String,
    val orchestrationId: String?,
    val configPayload: String? = null
) {
    companion object {
        /**
         * A blank orchestrationId becomes null, so "" and null give equal identities.
         */
        fun from(auction: TelemetryAuctionContext): OrchestratorAttemptIdentity = OrchestratorAttemptIdentity(
            auctionId = auction.auctionId,
            configPayload = auction.configPayload,
            orchestrationId = auction.orchestrationId?.takeIf { it.isNotBlank() }
        )
    }
}
