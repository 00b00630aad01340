/*
 * Collects SDK metrics from publisher API calls and backend network calls, filters them by config
 * flags and a sample rate, and holds them in a bounded in-memory queue. A coroutine started at
 * construction calls flush every sendIntervalSeconds. Flush drains the queue under the tracker's
 * lock and sends the batch through eventTrackerBulkApi, turning each metric into a legacy EventAM
 * whose payload is encrypted with a secret derived from accountId. Callers of the track methods
 * and the send loop share the queue, so every access is synchronized on the tracker.
 */
package io.cloudx.sdk.internal.tracker.metrics

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.tracker.EventType
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.XorEncryption
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID

import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Buffers SDK metrics in memory and batches them for transmission.
 * There are 2 types of metrics currently: method call and network call metrics.
 *
 * Method call metrics: SDK API calls made by the publisher.
 * Network call metrics: backend network requests such as SDK init, bid request, adapter init, adapter load, bid tokens collection.
 */
internal class MetricsTracker(
    private val accountId: String,
    private val metricConfig: Config.MetricsConfig,
    private val payloadBuilder: PayloadBuilder,
    private val eventTrackerBulkApi: EventTrackerBulkApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTracker"),
    private val random: Random = Random,
) : MetricsTracking {

    private val logger = CXLogger.forComponent("MetricsTracker")

    /**
     * eventId and timestamp take their defaults when enqueueDirectly builds the metric, not when
     * the batch is sent.
     */
    data class Metric(
        val name: String,
        val data: MetricsData?,
        val eventId: String = randomUUID(),
        val timestamp: Long = System.currentTimeMillis()
    )

    private val queue = ArrayDeque<Metric>()
    private var sendJob: Job? = null

    init {
        val sendIntervalInSeconds = metricConfig.sendIntervalSeconds
        logger.d("Starting metrics tracker with cycle duration: $sendIntervalInSeconds seconds, maxQueueSize: ${metricConfig.maxQueueSize}, sampleRate: ${metricConfig.sampleRate}")
        sendJob = scope.launch {
            while (isActive) {
                // The delay comes before flush, so the first send happens one full interval after
                // construction.
                delay(sendIntervalInSeconds.toDuration(DurationUnit.SECONDS))
                flush()
            }
        }
    }

    /**
     * Cancels only the periodic loop; metrics already queued stay unsent unless flush is called.
     */
    fun stop() {
        sendJob?.cancel()
        sendJob = null
    }

    override fun trackMethodCall(type: MetricsType.Method, data: MetricsData?) {
        // Only an explicit true enables these metrics; false or null both skip.
        val isMethodCallMetricsEnabled =
            metricConfig.sdkApiCallsEnabled == true
        if (!isMethodCallMetricsEnabled) {
            logger.d("SDK API call metrics tracking is disabled for ${type.typeCode}")
            return
        }

        logger.d("Tracking SDK API call: ${type.typeCode}")
        enqueueMetric(type.typeCode, data)
    }

    override fun trackNetworkCall(type: MetricsType.Network, data: MetricsData?) {
        val isNetworkCallMetricsEnabled =
            metricConfig.networkCallsEnabled == true

        // The global network flag and the per-type flag must both be true; the when is exhaustive
        // over MetricsType.Network, so a new type needs its own branch here.
        val isCallMetricsEnabled = when (type) {
            MetricsType.Network.SdkInit -> metricConfig.networkCallsInitSdkReqEnabled == true
            MetricsType.Network.BidRequest -> metricConfig.networkCallsBidReqEnabled == true
            MetricsType.Network.AdapterInit -> metricConfig.networkCallsAdapterInitEnabled == true
            MetricsType.Network.AdapterLoad -> metricConfig.networkCallsAdapterLoadEnabled == true
            MetricsType.Network.AdapterError -> metricConfig.networkCallsAdapterErrorEnabled == true
            MetricsType.Network.TimeToFirstAd -> metricConfig.networkCallsTimeToFirstAdEnabled == true
            MetricsType.Network.BidTokenCollection -> metricConfig.networkCallsBidTokenEnabled == true
        }

        if (!isNetworkCallMetricsEnabled || !isCallMetricsEnabled) {
            logger.d("Network call metrics tracking is disabled for ${type.typeCode}")
            return
        }

        logger.d("Tracking network request: ${type.typeCode}")
        enqueueMetric(type.typeCode, data)
    }

    private fun enqueueMetric(name: String, data: MetricsData?) {
        // Apply sampling rate if configured
        val sampleRate = metricConfig.sampleRate.coerceIn(0.0, 1.0)
        // With sampleRate 0.25 a draw of 0.1 keeps the metric and 0.6 drops it; a rate of 1.0 or
        // above skips the draw, and a negative rate is clamped to 0.0, so nearly every metric is
        // dropped.
        if (sampleRate < 1.0 && random.nextDouble() > sampleRate) {
            logger.d("Metric $name dropped due to sample rate ($sampleRate)")
            return
        }

        enqueueDirectly(name, data)
    }

    private fun enqueueDirectly(name: String, data: MetricsData?) {
        synchronized(this) {
            // A non-positive maxQueueSize becomes 1; with a limit of 3 and 3 queued, the oldest is
            // removed first so the size stays 3.
            val maxSize = metricConfig.maxQueueSize.coerceAtLeast(1)
            if (queue.size >= maxSize) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.name}")
            }
            queue.addLast(Metric(name, data))
            logger.d("Metric queued: $name (queue size: ${queue.size})")
        }
    }

    @VisibleForTesting
    internal suspend fun flush() {
        // The queue is copied and cleared under the lock, and the suspending send runs outside it,
        // so tracking calls are not blocked during the request.
        val batch = synchronized(this) {
            val snapshot = queue.toList()
            queue.clear()
            snapshot
        }

        if (batch.isEmpty()) {
            logger.d("No metrics to send")
            return
        }

        logger.d("Flushing ${batch.size} metrics")

        // Metrics are sent with the legacy event approach
        val events = batch.map { toLegacyEvent(it) }

        // The batch is already gone from the queue, so a failure is only logged and not retried.
        when (val result = eventTrackerBulkApi.send(events)) {
            is CXResult.Success -> logger.d("Successfully sent ${events.size} metrics")
            is CXResult.Failure -> logger.w("Metrics send failed: ${result.error.formattedMessage}")
        }
    }

    private fun toLegacyEvent(metric: Metric): EventAM {
        // A null data becomes an empty JSON object.
        val metricData = metric.data?.toJson() ?: "{}"
        val payload = payloadBuilder.buildMetricPayload(metric.eventId, metric.name, metricData)
        // The secret and campaign id depend only on accountId and are recomputed for each metric.
        val secret = XorEncryption.generateXorSecret(accountId)
        val campaignId = XorEncryption.generateCampaignIdBase64(accountId)
        val impressionId = XorEncryption.encrypt(payload, secret)
        return EventAM(impressionId, campaignId, EventType.SDK_METRICS.pathSegment, EventType.SDK_METRICS.pathSegment)
    }

    /**
     * For tests only
     */
    @VisibleForTesting
    internal fun queueSize(): Int = synchronized(this) { queue.size }

}
