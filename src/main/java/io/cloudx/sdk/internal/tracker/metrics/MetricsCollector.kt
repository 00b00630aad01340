package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Buffers metric events until a [MetricsTracking] instance becomes available.
 *
 * @property scope Coroutine scope used to serialize access.
 * @property maxPendingMetrics Maximum number of pending metrics queued while the tracker is detached.
 */
internal class MetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS
) : MetricsTracking {

    private val pendingMetrics: MutableList<(MetricsTracking) -> Unit> = mutableListOf()
    private var tracker: MetricsTracking? = null

    private val logger: CloudXLogger = CXLogger.forComponent("MetricsCollector")

    override fun trackMethodCall(type: MetricsType.Method, data: MetricsData?) {
        enqueue(type.toString()) { tracker ->
            tracker.trackMethodCall(type, data)
        }
    }

    override fun trackNetworkCall(type: MetricsType.Network, data: MetricsData?) {
        enqueue(type.toString()) { tracker ->
            tracker.trackNetworkCall(type, data)
        }
    }

    /**
     * Attaches a tracker and flushes any metrics buffered while no tracker was available.
     */
    fun attachTracker(metricsTracker: MetricsTracking) {
        // Buffered events are replayed in arrival order before the tracker is set, all in one
        // coroutine on the shared scope, so a new event cannot reach the tracker ahead of older
        // buffered ones.
        scope.launch {
            pendingMetrics.forEach { capturedEvent ->
                capturedEvent(metricsTracker)
            }
            pendingMetrics.clear()
            tracker = metricsTracker
        }
    }

    /**
     * Detaches the currently attached tracker and clears pending metrics.
     */
    fun detachTracker() {
        // Metrics buffered before this runs are discarded, not delivered to any later tracker.
        scope.launch {
            tracker = null
            pendingMetrics.clear()
        }
    }

    /**
     * Forwards immediately when a tracker is present or enqueues the event for later delivery once
     * a tracker becomes available.
     */
    private fun enqueue(description: String, action: (MetricsTracking) -> Unit) {
        // All reads and writes of tracker and pendingMetrics run inside scope, so the list needs
        // no lock when the scope runs on one thread, as the main scope does.
        scope.launch {
            val currentTracker = tracker
            if (currentTracker != null) {
                action(currentTracker)
                return@launch
            }
            // With the default limit of 100, the 101st event queued while detached is logged and
            // dropped; earlier ones are kept.
            if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics += action
            } else {
                logger.w("Metrics queue full, dropping metric: $description")
            }
        }
    }

    companion object {
        private const val MAX_PENDING_METRICS = 100

        /**
         * Shared process-wide collector, built on first access with the default scope and limit.
         */
        val instance by lazy { MetricsCollector() }
    }
}
