package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import java.util.concurrent.atomic.AtomicBoolean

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
 * Reports mediated ad events for one attempt. Auction and bid payloads are sent empty because
 * the mediator, not an auction bid, supplied the ad.
 */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    /** Where the loaded ad's selection is recorded, so the platform's revenue event maps back. */
    private val impressionRegistry: OrchestratorImpressionRegistry? = null,
) {
    private val destroyed = AtomicBoolean(false)

    @Volatile
    private var selection: CloudXMediatorAdInfo? = null

    /** True once the mediated ad reported its impression. */
    @Volatile
    var didFireImpression: Boolean = false
        private set

    /**
     * Records the loaded ad as this attempt's pending selection for its platform ad unit.
     */
    fun registerLoadedAd(adInfo: CloudXMediatorAdInfo) {
        selection = adInfo
        impressionRegistry?.record(
            platform = attemptContext.mediatorName.orEmpty(),
            mediatorAdUnitId = adInfo.mediatorAdUnitId,
            attempt = OrchestratorAttemptIdentity.from(attemptContext),
            fingerprint = MediatorAdFingerprint(adInfo.creativeId, adInfo.networkPlacement),
        )
    }

    /**
     * Drops the pending selection of an ad that goes away without an impression; a shown ad keeps
     * it until the platform's revenue event picks it up.
     */
    fun releaseSelection() {
        if (selection == null || didFireImpression) return
        selection = null
        impressionRegistry?.forget(attemptContext.auctionId)
    }

    fun trackDestroyed(reason: String, data: MediatorAdLifecycleData?) {
        // Only the first call emits the destroyed metric.
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auction = data?.let { auction(it) } ?: attemptContext,
                reason = reason,
            )
        )
    }

    /**
     * Keeps the attempt's auction context but swaps in the placement, custom data and network
     * known only once the ad is shown.
     */
    private fun auction(data: MediatorAdLifecycleData): TelemetryAuctionContext =
        attemptContext.copy(
            placement = data.placement,
            customData = data.customData,
            network = data.networkName,
        )

    fun trackImpression(data: MediatorAdLifecycleData) {
        didFireImpression = true
        sessionMetricsTracker.recordImpression(adType)
        // Time to first ad is sent only when the session tracker returns a value, so it is
        // reported at most as often as that tracker allows.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { timeToFirstAdMs ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(timeToFirstAdMs))
        }
        eventTelemetryTracker.trackImpression(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            creativeId = data.creativeId,
            realizedRevenueUsd = data.revenueUsd,
            revenuePrecision = data.revenuePrecision,
        )
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // Click numbers are counted per auction id, so repeated clicks on the same ad get
        // increasing numbers.
        val clickNumber = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            clickCount = clickNumber,
            creativeId = data.creativeId,
        )
    }

    fun trackReward(
        reward: CloudXReward,
        data: MediatorAdLifecycleData,
    ) {
        eventTelemetryTracker.trackReward(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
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
                error = error.toTelemetryError(),
            ),
        )
        // The stack trace comes from the cause only; an error without a cause sends null.
        eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
    }
}
