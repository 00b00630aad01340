/*
 * Sends renderer events to telemetry. RendererTelemetry is the sink interface and the no-op object
 * drops every event. MetricsRendererTelemetry forwards each event to the metrics tracker with a
 * fixed context, which buildRendererTelemetryContext derives from a bid.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Renderer metrics sink: one named event with an optional reason, error domain/code and value
 * (a duration in ms, or a size).
 */
interface RendererTelemetry {
    fun track(
        name: String,
        reason: String? = null,
        errorDomain: String? = null,
        errorCode: Int? = null,
        value: Long? = null,
    )
}

/** Drops every event. */
object NoopRendererTelemetry : RendererTelemetry {
    /**
     * Every call returns at once, so it fits anywhere no metrics tracker is at hand.
     */
    override fun track(name: String, reason: String?, errorDomain: String?, errorCode: Int?, value: Long?) = Unit
}

/** Emits each event as a [TelemetryMetric.RendererError] tagged with [context]. */
internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {
    /**
     * Every event becomes a RendererError metric whatever its name; the name says what happened.
     */
    override fun track(name: String, reason: String?, errorDomain: String?, errorCode: Int?, value: Long?) {
        tracker.track(TelemetryMetric.RendererError(context, name, reason, errorDomain, errorCode, value))
    }
}

/**
 * Only the first advertiser domain is kept, and the markup is sent as the hash from
 * admHashFromAdm, not as text. The creative type is sent as its name, or null when the bid has
 * none.
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String?,
    adType: String?,
    auctionPayload: String?,
): RendererTelemetryContext = RendererTelemetryContext(
    auctionId = auctionId,
    bidId = bid.id,
    creativeId = bid.creativeId,
    creativeType = bid.creativeType?.name,
    adFormat = adType,
    networkName = bid.networkNameRaw,
    advertiserDomain = bid.adomain?.firstOrNull(),
    admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
    sdkVersion = SDK_VERSION,
    auctionTelemetryPayload = auctionPayload,
    bidTelemetryPayload = bid.bidPayload,
)
