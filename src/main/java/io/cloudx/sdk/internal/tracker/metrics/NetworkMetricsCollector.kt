package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects network request metrics before a metrics tracker is available.
 *
 * Buffers metrics and forwards them once the tracker is attached.
 *
 * All state is accessed from coroutines launched on [scope]; the buffer is bounded
 * by [maxPendingMetrics].
 */
internal class NetworkMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("NetworkMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS
) {

    companion object {
        private const val MAX_PENDING_METRICS = 100

        val instance: NetworkMetricsCollector by lazy { NetworkMetricsCollector() }
    }

    private val pendingMetrics = mutableListOf<Pair<MetricsType.Network, MetricsData?>>()
    private var tracker: MetricsTracker? = null
    private val logger = CXLogger.forComponent("NetworkMetricsCollector")

    /**
     * Records a network request metric.
     * If tracker is attached, forwards immediately. Otherwise buffers for later.
     */
    fun recordRequest(type: MetricsType.Network, data: MetricsData?) {
        // The tracker check and the buffer write both happen inside the launched coroutine rather
        // than on the caller's thread, so they are ordered with attach and detach on the same
        // scope.
        scope.launch {
            // If tracker is attached, forward immediately
            tracker?.let {
                it.trackNetworkCall(type, data)
                return@launch
            }

            // Buffer if tracker not yet available
            if (pendingMetrics.size < maxPendingMetrics) {
                // The buffer is capped at maxPendingMetrics, 100 by default. With the default, the
                // 101st metric recorded before a tracker is attached gets dropped with a warning.
                pendingMetrics.add(Pair(type, data))
            } else {
                logger.w("Metrics queue full, dropping metric: $type")
            }
        }
    }

    /**
     * Attaches the metrics tracker and flushes all pending metrics.
     */
    fun attachTracker(metricsTracker: MetricsTracker) {
        scope.launch {
            // Flush all buffered metrics
            pendingMetrics.forEach { (type, data) ->
                metricsTracker.trackNetworkCall(type, data)
            }
            pendingMetrics.clear()

            // Assigned only after the flush, so buffered metrics reach the tracker before any
            // metric recorded after attaching. Every step runs in a coroutine on the same scope,
            // which is what keeps that order.
            tracker = metricsTracker
        }
    }

    /**
     * Detaches tracker and drops any buffered metrics.
     */
    fun detachTracker() {
        scope.launch {
            tracker = null
            // Metrics still buffered when the tracker is detached are discarded, not kept for the
            // next tracker.
            pendingMetrics.clear()
        }
    }
}
