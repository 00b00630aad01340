/*
 * Metrics flow from track, which samples them, wraps each in a JSON entry with a header and tags
 * it with its origin payload, into a bounded queue guarded by the instance monitor. The loop
 * started by start waits one interval and then calls flush. Flush empties the queue in one step
 * and posts one body per payload, each sharing a single sdk block. The extension function at the
 * end picks the payload a metric variant carries from its auction, or null so the tracker's
 * current payload applies.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buffers [TelemetryMetric]s in memory and sends them in batches to the metrics endpoint every
 * `sendIntervalSeconds`. Sampling uses the per-metric rate when the config names the metric,
 * else the global rate. Each metric keeps the config payload it was measured against, and a
 * flush posts one request per payload. A null endpoint disables metrics.
 */
internal class MetricsTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    configPayload: String,
    endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
    private val random: Random = Random,
) {
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")

    /**
     * The payload is fixed when the metric is tracked, so a later updatePayload does not relabel
     * metrics already queued.
     */
    private data class QueuedMetric(val configPayload: String, val entry: JSONObject)

    /**
     * ArrayDeque is not thread-safe, so track and flush touch it only inside synchronized(this).
     */
    private val queue = ArrayDeque<QueuedMetric>()

    /**
     * Volatile so a value set by an update method on any thread is seen by track and by the send
     * loop.
     */
    @Volatile
    private var configPayload: String = configPayload

    @Volatile
    private var endpointUrl: String? = endpointUrl

    @Volatile
    private var config: TelemetryMetricsConfig = config

    @Volatile
    private var sendJob: Job? = null

    fun start() {
        // A second call while the loop runs does nothing; after stop, start launches a new loop.
        if (sendJob != null) return
        sendJob = scope.launch {
            // The loop ends when stop cancels the job or the scope is cancelled, since delay then
            // throws cancellation.
            while (isActive) {
                // The interval is re-read every cycle, so updateConfig takes effect on the next one.
                delay(config.sendIntervalSeconds.coerceAtLeast(1L).toDuration(DurationUnit.SECONDS))
                // The first send happens one full interval after start; an interval of 0 or less
                // is raised to 1 second.
                flush()
            }
        }
    }

    fun stop() {
        sendJob?.cancel()
        // Clearing the job is what lets a later start launch again.
        sendJob = null
    }

    fun track(metric: TelemetryMetric) {
        if (endpointUrl == null) return
        // One snapshot of the config is used for both the sample rate and the queue bound, even if
        // updateConfig runs meanwhile.
        val cfg = config
        // A configured 1.5 becomes 1.0 and a negative rate becomes 0.0.
        val sampleRate = (cfg.metrics[metric.name]?.sampleRate ?: cfg.globalSampleRate).coerceIn(0.0, 1.0)
        // With a rate of 0.25, a draw in [0, 1) keeps the metric only below 0.25; at 1.0 no draw
        // is made, and at 0.0 every draw is at least 0, so the metric is dropped.
        if (sampleRate < 1.0 && random.nextDouble() >= sampleRate) return

        val entry = JSONObject().apply {
            // The header carries both the metric's own timestamp and the trusted clock reading at
            // the moment of tracking.
            put("header", newTelemetryHeader(timestamp = metric.timestamp, clientTrustedTimestamp = trustedClock.now()))
            put("name", metric.name)
            put("data", metric.toJson())
        }
        val payload = metric.originConfigPayload() ?: configPayload
        // A maxQueueSize of zero or less counts as 1, so each new metric replaces the single one
        // queued.
        synchronized(this) {
            // The oldest metric is dropped once the queue is full.
            if (queue.size >= cfg.maxQueueSize.coerceAtLeast(1)) queue.removeFirst()
            queue.addLast(QueuedMetric(payload, entry))
        }
    }

    /**
     * Only metrics tracked after this call, and carrying no origin payload of their own, use the
     * new value.
     */
    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    fun updateConfig(config: TelemetryMetricsConfig) {
        this.config = config
    }

    /**
     * Null makes track drop metrics before sampling.
     */
    fun updateEndpoint(endpointUrl: String?) {
        this.endpointUrl = endpointUrl
    }

    internal suspend fun flush() {
        // Copying and clearing inside one lock means a concurrent track lands in the next batch,
        // never lost between copy and clear.
        val batch = synchronized(this) { queue.toList().also { queue.clear() } }
        // An empty batch returns before the sdk block is built.
        if (batch.isEmpty()) return
        // Metrics queued before the endpoint was removed are dropped with it.
        val endpoint = endpointUrl ?: return

        val sdk = sdkBlockProvider.create().toJson()
        // groupBy keeps first-seen order: queued payloads A, B, A give a post for A with two
        // metrics, then one for B with one.
        batch.groupBy { it.configPayload }.forEach { (payload, metrics) ->
            val body = JSONObject().apply {
                put("sdk", sdk)
                // An empty payload leaves the key out of the body.
                if (payload.isNotEmpty()) put("configTelemetryPayload", payload)
                // Within a group, entries stay in queue order.
                put("metrics", JSONArray().apply { metrics.forEach { put(it.entry) } })
            }
            // A failed batch is logged and not requeued.
            when (val result = api.post(endpoint, body)) {
                is CXResult.Success -> logger.d("Sent ${metrics.size} metrics")
                is CXResult.Failure -> logger.w("Metrics send failed: ${result.error.formattedMessage}")
            }
        }
    }
}

/** The config payload a metric was measured against, or null when it carries none. */
internal fun TelemetryMetric.originConfigPayload(): String? = when (this) {
    is TelemetryMetric.MethodLoad -> auction?.configPayload ?: configPayload
    is TelemetryMetric.MethodShow -> auction?.configPayload
    is TelemetryMetric.FillDeposited -> auction.configPayload
    is TelemetryMetric.FillAdopted -> auction.configPayload
    is TelemetryMetric.FillExpiredUncommitted -> auction.configPayload
    is TelemetryMetric.AdapterDestroyed -> auction.configPayload
    is TelemetryMetric.BidRequest -> auction?.configPayload
    is TelemetryMetric.AdapterLoad -> auction.configPayload
    is TelemetryMetric.AdapterImpressionBeforeLoad -> auction.configPayload
    is TelemetryMetric.AdapterVisible -> auction?.configPayload
    is TelemetryMetric.AdapterClose -> auction?.configPayload
    is TelemetryMetric.AdapterError -> auction.configPayload
    is TelemetryMetric.AdExpired -> auction?.configPayload

    // SDK lifecycle + init
    is TelemetryMetric.SdkInit,
    is TelemetryMetric.CreateBanner,
    is TelemetryMetric.CreateMrec,
    is TelemetryMetric.CreateInterstitial,
    is TelemetryMetric.CreateRewarded,
    is TelemetryMetric.CreateAppOpen,
    is TelemetryMetric.CreateNative,
    is TelemetryMetric.BannerRefresh,
    is TelemetryMetric.MethodArbiter,
    is TelemetryMetric.LoadToBid,
    is TelemetryMetric.BidToAuction,
    // Runtime setters + gating
    is TelemetryMetric.SetHashedUserId,
    is TelemetryMetric.SetUserKeyValues,
    is TelemetryMetric.SetAppKeyValues,
    is TelemetryMetric.SetHasUserConsent,
    is TelemetryMetric.SetDoNotSell,
    is TelemetryMetric.LoadRejectedInflight,
    is TelemetryMetric.LoadServedCached,
    is TelemetryMetric.LoadQueuedWhileShowing,
    is TelemetryMetric.LoadRejectedConcurrency,
    is TelemetryMetric.LoadRejectedAutoRefresh,
    // Preload
    is TelemetryMetric.PreloadStarted,
    is TelemetryMetric.PreloadSkipped,
    is TelemetryMetric.PreloadCommitted,
    is TelemetryMetric.PreloadExpiredUnused,
    is TelemetryMetric.PreloadDisabled,
    // SDK init pipeline
    is TelemetryMetric.SdkInitRequest,
    is TelemetryMetric.InitHostPinUsed,
    is TelemetryMetric.ArbiterRequest,
    is TelemetryMetric.AdapterInitAll,
    is TelemetryMetric.MediatorInitAll,
    is TelemetryMetric.MediatorInit,
    is TelemetryMetric.AdapterInit,
    is TelemetryMetric.AdapterInitSoftTimeout,
    is TelemetryMetric.BidTokenCollection,
    // Token store
    is TelemetryMetric.TokenStoreHit,
    is TelemetryMetric.TokenStoreMiss,
    is TelemetryMetric.TokenStoreStale,
    is TelemetryMetric.AdapterLoadWaitedOnInit,
    is TelemetryMetric.BidTokenCollectionAll,
    // Discovery / compatibility failures
    is TelemetryMetric.AdapterDiscoveryFailure,
    is TelemetryMetric.MediatorDiscoveryFailure,
    is TelemetryMetric.MediatorCompatibilityFailure,
    is TelemetryMetric.AdapterCompatibilityFailure,
    is TelemetryMetric.GlobalAdRevenueListenerError,
    is TelemetryMetric.TimeToFirstAd,
    is TelemetryMetric.RendererError,
    // Config
    is TelemetryMetric.ConfigApplied,
    is TelemetryMetric.ConfigCandidateRejected,
    is TelemetryMetric.ConfigDrift -> null
}
