/*
 * Collects log entries in a bounded in-memory queue and periodically posts them as one JSON batch
 * to a remote endpoint. trackLogEntry wraps each message with a telemetry header and appends it
 * under a lock on the tracker, evicting the oldest entry when the queue is full. start launches a
 * loop in the given scope that waits one interval and then calls flush. flush drains the whole
 * queue at once, attaches the SDK block and the latest config payload, and makes a single post.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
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
 * Buffers log entries and sends them in batches to the remote telemetry endpoint.
 */
internal class RemoteLogTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    configPayload: String,
    private val endpointUrl: String,
    private val api: RemoteLogTelemetryApi,
    private val config: TelemetryLogsConfig = TelemetryLogsConfig(),
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("RemoteLogTelemetryTracker")
    private val queue = ArrayDeque<JSONObject>()

    /**
     * Volatile so that the flushing coroutine sees a payload replaced from another thread through
     * updatePayload.
     */
    @Volatile
    private var configPayload: String = configPayload

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    @Volatile
    private var sendJob: Job? = null

    fun start() {
        // A repeated start call does nothing while a loop exists; stop clears the job so a later
        // start can relaunch it.
        if (sendJob != null) return
        logger.d("Starting remote log tracker (interval=${config.flushIntervalSeconds}s, maxQueue=${config.maxBufferSize})")
        sendJob = scope.launch {
            while (isActive) {
                // The delay comes before the flush, so the first batch is sent one full interval
                // after start.
                delay(config.flushIntervalSeconds.toDuration(DurationUnit.SECONDS))
                flush()
            }
        }
    }

    fun trackLogEntry(
        level: String,
        message: String,
        timestamp: Long,
        throwable: String? = null,
    ) {
        val entry = JSONObject().apply {
            put("header", newTelemetryHeader(randomUUID(), timestamp, trustedClock.now()))
            put("level", level)
            put("message", message)
            throwable?.let { put("throwable", it) }
        }
        synchronized(this) {
            // Drop the oldest entry once the buffer is full
            if (queue.size >= config.maxBufferSize.coerceAtLeast(1)) {
                queue.removeFirst()
            }
            queue.addLast(entry)
        }
    }

    fun stop() {
        sendJob?.cancel()
        sendJob = null
    }

    internal suspend fun flush() {
        val entries = synchronized(this) {
            // Copying and clearing under the same lock sends each entry once; entries added during
            // the post go into the next batch.
            queue.toList().also { queue.clear() }
        }
        // An empty queue sends no request.
        if (entries.isEmpty()) return

        val payload = JSONObject().apply {
            put("sdk", sdkBlockProvider.create().toJson())
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put("logs", JSONArray().apply { entries.forEach { put(it) } })
        }
        logger.d("Flushing ${entries.size} remote log entries")
        // Entries are not put back after a Failure result, so that batch is only logged.
        val result = api.post(endpointUrl, payload)
        when (result) {
            is CXResult.Success -> logger.d("Successfully sent ${entries.size} log entries")
            is CXResult.Failure -> logger.w("Remote log send failed: ${result.error.formattedMessage}")
        }
    }
}
