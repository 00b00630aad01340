package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Centralizes all telemetry calls for a single ad instance's lifecycle so they cannot diverge
 * across banner / mrec / interstitial / rewarded layers.
 */
internal class AdLifecycleTracker(
    private val context: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed? = null
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdLifecycleTracker")
    private val destroyed = AtomicBoolean(false)

    /**
     * Volatile so a read on another thread sees the write made in trackImpression.
     */
    @Volatile
    var didFireImpression: Boolean = false
        private set

    /**
     * Placement and customData always replace the stored auction values, so omitting them clears
     * both fields to null.
     */
    private fun auctionContext(placement: String? = null, customData: String? = null) =
        context.auction.copy(placement = placement, customData = customData)

    /**
     * Resolves a creative id: prefers the server value; otherwise extracts it from the ad-event
     * [extraInfo] bundle (using the `creative_id` / `creativeId` keys).
     */
    private fun resolveCreativeId(extraInfo: Bundle?): String? =
        if (context.creativeId.isNullOrBlank()) extraInfo?.tryExtractCreativeId() else context.creativeId

    /**
     * ILRD impression revenue reported in USD. Non-USD currencies are taken as raw micros
     * without conversion, assuming currency == USD. Returns null when the SDK omits the field.
     */
    private fun resolveRealizedRevenueUsd(extraInfo: Bundle?): Double? = extraInfo?.tryExtractIlrdRevenueUsd(logger)

    fun trackImpression(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // This is set first and unconditionally, so callers see the impression as fired even if a
        // later tracker call throws.
        didFireImpression = true
        sessionMetricsTracker.recordImpression(context.adType)
        // Time to first ad is emitted only when the session tracker reports this as the first
        // impression.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { ttfaMs ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(ttfaMs))
        }
        eventTelemetryTracker.trackImpression(
            auction = auctionContext(placement, customData),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            creativeId = resolveCreativeId(extraInfo),
            realizedRevenueUsd = resolveRealizedRevenueUsd(extraInfo)
        )
        // This runs after the impression event, so an impression is reported even when no realized
        // price is captured.
        captureRealizedPrice(extraInfo)
    }

    /**
     * Seeds the realized-CPM bid-floor feed for the next auction on this ad unit, read
     * straight off the Google ILRD payload the impression already delivered:
     * CPM = valueMicros / 1e3, with the precision token mapped to the estimated/exact wire token.
     * Guarded to Google networks and finite positive amounts; USD assumed (same assumption as [resolveRealizedRevenueUsd]).
     */
    private fun captureRealizedPrice(extraInfo: Bundle?) {
        val feed = realizedPriceFeed ?: return
        // Only Google-backed bids carry the ILRD payload this reads.
        if (!context.capturesGoogleRealizedPrice) return
        val b = extraInfo ?: return
        // The feed is keyed by the network's own ad unit id from the payload, so a payload without
        // one cannot be stored.
        val adUnitId = b.getString("adUnitId")?.takeIf { it.isNotBlank() } ?: return
        // The presence check is needed because getLong yields 0 for an absent key.
        if (!b.containsKey("valueMicros")) return
        // A non-USD currency skips the feed entirely, because the return inside the inline let
        // leaves this method. A missing or blank currency is treated as USD.
        b.getString("currencyCode")?.takeIf { it.isNotBlank() }?.let { currency ->
            if (!currency.equals("USD", ignoreCase = true)) return
        }

        // Micros per impression divided by 1,000 gives dollars per thousand impressions. For
        // example, 2,500 micros is $0.0025 per impression, which is a CPM of 2.5.
        val cpmUsd = b.getLong("valueMicros") / MICROS_PER_CPM
        // Zero or negative values are dropped, including the 0 that getLong returns when the key
        // holds another type, so the floor is never seeded with them.
        if (!cpmUsd.isFinite() || cpmUsd <= 0.0) return
        feed.storeRealized(adUnitId, cpmUsd, b.toPrecisionToken())
    }

    fun trackImpressionBeforeLoad(placement: String? = null, customData: String? = null) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterImpressionBeforeLoad(
                auction = auctionContext(placement, customData),
                auctionPayload = context.auctionPayload,
                bidPayload = context.bidPayload
            )
        )
    }

    fun trackClick(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // The click count is per auction id, so repeated clicks on one ad number 1, 2, 3 and so
        // on.
        val clickNumber = sessionMetricsTracker.incrementAndGetClickCount(context.auction.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auctionContext(placement, customData),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            clickCount = clickNumber,
            creativeId = resolveCreativeId(extraInfo)
        )
    }

    fun trackError(error: CloudXError) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auctionContext(),
                auctionPayload = context.auctionPayload,
                bidPayload = context.bidPayload,
                error = error.toTelemetryError()
            )
        )
        // A cause stack trace is sent only when the error has a cause. Otherwise null is passed.
        eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
    }

    fun trackDestroyed(reason: String) {
        // Only the first call emits the destroyed metric. Later or concurrent calls do nothing.
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auction = auctionContext(),
                auctionPayload = context.auctionPayload,
                bidPayload = context.bidPayload,
                reason = reason
            )
        )
    }

    fun trackReward(
        reward: CloudXReward,
        placement: String? = null,
        customData: String? = null,
        extraInfo: Bundle? = null
    ) {
        // The reward label is sent as the currency field.
        eventTelemetryTracker.trackReward(
            auction = auctionContext(placement, customData),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = resolveCreativeId(extraInfo)
        )
    }

    private companion object {
        private const val MICROS_PER_CPM = 1000.0
    }
}
