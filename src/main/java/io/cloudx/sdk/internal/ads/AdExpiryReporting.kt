package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Reports an ad-expiry loss: a loss event (reason=EXPIRED) + an `ad_expired` metric carrying
 * how long the app had been foregrounded since [heldSince], and at which expiry point
 * ([source]) the ad expired.
 */
internal fun reportBidExpiry(
    eventTelemetryTracker: EventTelemetryTracker,
    trackMetric: (TelemetryMetric) -> Unit,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark,
    mediatorAttemptPayload: String = "",
) {
    // The loss event and the metric share the same auction, payloads and mediator attempt payload,
    // so both records join on one bid; an empty mediator attempt payload is passed through to both
    // unchanged.
    eventTelemetryTracker.trackLoss(
        auction,
        auctionPayload,
        bidPayload,
        LossReason.EXPIRED,
        CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(),
        mediatorAttemptPayload,
    )
    // Foreground time is measured from heldSince at the moment of reporting, so it reflects how
    // long the ad was held in the foreground before this expiry point.
    trackMetric(
        TelemetryMetric.AdExpired(
            auction,
            auctionPayload,
            mediatorAttemptPayload,
            bidPayload,
            AppBackgroundLatch.foregroundedSince(heldSince),
            source,
        ),
    )
}
