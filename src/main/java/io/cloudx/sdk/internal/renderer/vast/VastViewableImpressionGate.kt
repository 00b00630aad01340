package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Viewable-impression gate: emits on [qualified] once after ≥[dwell] (2s by default) of continuous play while
 * visible. Visibility changes re-baseline the measurement. The [qualified] shared flow replays one value to
 * collectors that attach after the fire. A creative that completes while visible can also qualify (see
 * [onCompletedWhileVisible]).
 */
internal class VastViewableImpressionGate(
    private val dwell: Duration = 2.seconds,
) {
    private val _qualified = MutableSharedFlow<Unit>(replay = 1)
    val qualified: SharedFlow<Unit> = _qualified.asSharedFlow()

    private var visible = false
    private var lastPositionMs: Long? = null
    private var accumulatedMs = 0L
    private var fired = false

    fun onVisibilityChanged(visibleEnough: Boolean) {
        if (visibleEnough == visible) return
        visible = visibleEnough
        // Always re-baseline, so neither a stale position nor time accrued before the change counts.
        // The next progress tick sets a fresh baseline.
        lastPositionMs = null
        accumulatedMs = 0L
    }

    fun onPlaybackProgress(position: Duration) {
        if (fired || !visible) {
            lastPositionMs = null
            return
        }
        val positionMs = position.inWholeMilliseconds
        val last = lastPositionMs
        lastPositionMs = positionMs
        // The first visible tick only sets a baseline, so time before it never counts.
        if (last == null) return // baseline tick
        val delta = positionMs - last
        // Only steps of 1..1000ms accrue: a backwards step (seek), a zero step (pause) or a larger
        // jump adds nothing but still becomes the new baseline.
        if (delta !in 1..MAX_PROGRESS_STEP_MS) return // backwards = seek, forward jump = stall/seek
        accumulatedMs += delta
        if (accumulatedMs >= dwell.inWholeMilliseconds) fire()
    }

    /**
     * Completion reached while visible fires when `accumulatedMs` plus the still-unmeasured final span covers
     * `requiredMs = min(dwell, mediaDuration)` (just `dwell` when the duration isn't positive). With no progress
     * tick captured while visible (`lastPositionMs == null`) it never fires.
     */
    fun onCompletedWhileVisible(mediaDuration: Duration) {
        // Example: dwell 2s, media 1.5s, last tick at 1000ms with 900ms accrued: step 500ms
        // counts, 900 + 500 < 1500, so it does not fire.
        if (!visible || fired) return
        val dwellMs = dwell.inWholeMilliseconds
        val last = lastPositionMs ?: return
        val requiredMs = if (mediaDuration.isPositive()) minOf(dwellMs, mediaDuration.inWholeMilliseconds) else dwellMs
        val unmeasured = if (mediaDuration.isPositive()) {
            // The remaining span only counts when it is no larger than a normal progress step
            // (1ms <= step <= MAX_PROGRESS_STEP_MS); a wider gap credits nothing.
            val durationMs = mediaDuration.inWholeMilliseconds
            val step = durationMs - last
            if (step in 1..MAX_PROGRESS_STEP_MS) step else 0L
        } else {
            // Without a known duration the final span is credited as one full step.
            MAX_PROGRESS_STEP_MS
        }
        if (accumulatedMs + unmeasured >= requiredMs) fire()
    }

    private fun fire() {
        if (fired) return
        fired = true
        // Replay of 1 lets this non-suspending emit always succeed, and the fired flag keeps it to
        // one value.
        _qualified.tryEmit(Unit)
    }

    private companion object {
        /** Largest forward position step counted as real playback. */
        const val MAX_PROGRESS_STEP_MS = 1_000L
    }
}
