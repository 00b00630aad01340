/*
 * Runs delayed coroutine timers as lifecycle events of a fullscreen MRAID ad arrive, and reports a
 * named telemetry metric for each timer that expires before its matching later event cancels it.
 * Load start arms a load timer. Readiness before show arms a ready timer. Visibility arms
 * impression and close timers. Failure, show, impression and presentation end cancel the timers
 * they cover. All timers run in the supplied scope, and destroy cancels the stored jobs and blocks
 * any late report.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Timeout-based wedge detector for the fullscreen MRAID flow.
 *
 * This only emits metrics for hangs and timeout situations; it does not
 * call presentation callbacks or influence MRAID state transitions.
 */
internal class MraidFullscreenWatchdog(
    private val scope: CoroutineScope,
    private val closeButtonDelay: Duration,
    private val rendererTelemetry: RendererTelemetry,
) {
    private companion object {
        private val STUCK_LOAD_TIMEOUT = 30.seconds
        private val STUCK_READY_TIMEOUT = 60.seconds
        private val STUCK_IMPRESSION_TIMEOUT = 12.seconds
        private val STUCK_CLOSE_TIMEOUT = 30.seconds
    }

    /**
     * Each slot holds the latest job armed for its stage, or null if that stage was never armed.
     */
    private var stuckLoadJob: Job? = null
    private var stuckReadyJob: Job? = null
    private var stuckImpressionJob: Job? = null
    private var stuckCloseJob: Job? = null
    /**
     * Once set, this stays true, so later onMraidReady calls never arm the ready timer.
     */
    private var loadFailed = false

    /**
     * Volatile so a timer coroutine on another thread sees the write from destroy before it
     * tracks.
     */
    @Volatile
    private var destroyed = false

    fun onLoadStarted() {
        stuckLoadJob = armStuckWatchdog(STUCK_LOAD_TIMEOUT, "renderer_stuck_load")
    }

    fun onLoadFailed() {
        loadFailed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
    }

    /**
     * Ready ends the load timer; the ready timer is armed only while show is still pending and
     * loading has not failed, and onShowCalled cancels it.
     */
    fun onMraidReady(showCalled: Boolean) {
        stuckLoadJob?.cancel()
        if (!showCalled && !loadFailed) {
            stuckReadyJob = armStuckWatchdog(STUCK_READY_TIMEOUT, "renderer_stuck_ready")
        }
    }

    fun onShowCalled() {
        stuckReadyJob?.cancel()
    }

    fun onAdVisible(impressionFired: Boolean) {
        if (!impressionFired) {
            stuckImpressionJob = armStuckWatchdog(
                STUCK_IMPRESSION_TIMEOUT,
                "renderer_stuck_impression",
            )
        }
        // The close timer allows for the close button delay first: a 5s delay gives 35s, and a
        // negative delay is clamped to zero, giving 30s.
        stuckCloseJob = armStuckWatchdog(
            closeButtonDelay.coerceAtLeast(Duration.ZERO) + STUCK_CLOSE_TIMEOUT,
            "renderer_stuck_close",
        )
    }

    fun onImpression() {
        stuckImpressionJob?.cancel()
    }

    fun onPresentationEnded() {
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    fun destroy() {
        destroyed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    /**
     * The metric is sent only if the delay finishes; cancelling the returned job during the delay
     * stops it before tracking.
     */
    private fun armStuckWatchdog(
        timeout: Duration,
        metricName: String,
    ): Job {
        return scope.launch {
            delay(timeout)
            if (!destroyed) {
                rendererTelemetry.track(name = metricName)
            }
        }
    }
}
