/*
 * Buffers telemetry metrics until a MetricsTelemetryTracker is attached, then forwards each new
 * metric straight to it. Every public call only launches a coroutine on the given scope, so the
 * pending list and the tracker field are read and changed only inside those coroutines, after the
 * call returns. Attaching replays the buffer into the new tracker and then clears it, while
 * detaching drops both the tracker and anything still buffered.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
) {
    private val pendingMetrics = mutableListOf<TelemetryMetric>()
    private var tracker: MetricsTelemetryTracker? = null
    private val logger = CXLogger.forComponent("TelemetryMetricsCollector")

    fun track(metric: TelemetryMetric) {
        scope.launch {
            // If tracker is attached, immediately forward the metric
            val currentTracker = tracker
            if (currentTracker != null) {
                currentTracker.track(metric)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                // Tracker not attached, buffer the metric
                pendingMetrics.add(metric)
            } else {
                // Once maxPendingMetrics entries are buffered (100 by default), newer metrics are
                // dropped with this warning and older ones are kept.
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }

    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            // Transfer any pending metrics to the tracker
            pendingMetrics.forEach { metricsTelemetryTracker.track(it) }
            pendingMetrics.clear()
            tracker = metricsTelemetryTracker
        }
    }

    fun detachTracker() {
        scope.launch {
            tracker = null
            pendingMetrics.clear()
        }
    }

    companion object {
        private const val MAX_PENDING_METRICS = 100

        /**
         * Shared instance, built on first access with the default main scope and buffer limit.
         */
        val instance: TelemetryMetricsCollector by lazy {
            TelemetryMetricsCollector()
        }

        @JvmName("obtainInstance")
        fun getInstance(): TelemetryMetricsCollector = instance
    }
}
