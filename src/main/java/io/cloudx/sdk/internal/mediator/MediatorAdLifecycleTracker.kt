package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Reports mediated ad events for one attempt. Bidder and price are sent empty because the
 * mediator, not an auction bid, supplied the ad.
 */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) {
    /**
     * Keeps the attempt's auction context but swaps in the placement, custom data and network
     * known only once the ad is shown.
     */
    private fun auction(data: MediatorAdLifecycleData): TelemetryAuctionContext =
        attemptContext.copy(
            placement = data.placement,
            customData = data.customData,
            networkName = data.networkName,
        )

    fun trackImpression(data: MediatorAdLifecycleData) {
        sessionMetricsTracker.recordImpression(adType)
        // Time to first ad is sent only when the session tracker returns a value, so it is
        // reported at most as often as that tracker allows.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { timeToFirstAdMs ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(timeToFirstAdMs))
        }
        eventTelemetryTracker.trackImpression(
            auctionContext = auction(data),
            bidder = "",
            price = "",
            creativeId = data.creativeId,
            revenueUsd = data.revenueUsd,
            revenuePrecision = data.revenuePrecision,
        )
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // Click numbers are counted per auction id, so repeated clicks on the same ad get
        // increasing numbers.
        val clickNumber = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        eventTelemetryTracker.trackClick(
            auctionContext = auction(data),
            bidder = "",
            price = "",
            clickNumber = clickNumber,
            creativeId = data.creativeId,
        )
    }

    fun trackReward(
        reward: CloudXReward,
        data: MediatorAdLifecycleData,
    ) {
        eventTelemetryTracker.trackReward(
            auctionContext = auction(data),
            bidder = "",
            price = "",
            rewardAmount = reward.amount,
            rewardType = reward.label,
            creativeId = data.creativeId,
        )
    }

    fun trackLoadError(error: CloudXError) {
        // Load failures occur before any ad data exists, so the attempt context is used unchanged.
        trackError(error = error, auctionContext = attemptContext)
    }

    fun trackDisplayError(
        error: CloudXError,
        data: MediatorAdLifecycleData,
    ) {
        trackError(error = error, auctionContext = auction(data))
    }

    private fun trackError(
        error: CloudXError,
        auctionContext: TelemetryAuctionContext,
    ) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auctionContext,
                mediatedImpressionId = "",
                bidder = "",
                error = error.toTelemetryError(),
            ),
        )
        // The stack trace comes from the cause only; an error without a cause sends null.
        eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
    }
}
