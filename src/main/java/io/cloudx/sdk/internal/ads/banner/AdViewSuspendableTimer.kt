/*
 * Decides when a SuspendableTimer may count down by combining four inputs: container visibility
 * collected from a StateFlow on its own main scope, the auto-refresh flag, an inline-video gate,
 * and a visibility bypass. Every change to an input calls updateTimerState. That method resumes
 * the timer only when the container is visible or bypassed, auto-refresh is on and no inline video
 * is active, and pauses it otherwise. awaitTimeout restarts the countdown and suspends until it
 * ends.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.common.SuspendableTimer
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class AdViewSuspendableTimer(
    bannerContainerVisibility: StateFlow<Boolean>,
    autoRefreshEnabled: Boolean = true,
    private val suspendableTimer: SuspendableTimer = SuspendableTimer(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdViewSuspendableTimer"),
) : CloudXDestroyable {

    private var isVisible = false
    private var isInlineVideoActive = false
    private var isAutoRefreshEnabled = autoRefreshEnabled

    /**
     * When true, timer is unaffected by isVisible.
     */
    var bypassVisibilityCheck = false
        set(value) {
            field = value
            updateTimerState()
        }

    init {
        scope.launch {
            bannerContainerVisibility.collect { isVisible ->
                this@AdViewSuspendableTimer.isVisible = isVisible
                updateTimerState()
            }
        }
    }

    fun isAutoRefreshEnabled(): Boolean = isAutoRefreshEnabled

    suspend fun awaitTimeout(delayMillis: Long) {
        // The timer is reset unpaused and the gates are then re-applied, so a new countdown still
        // starts paused if, for example, the container is hidden.
        suspendableTimer.reset(delayMillis = delayMillis, initialPause = false)
        updateTimerState()
        suspendableTimer.awaitTimeout()
    }

    /**
     * This clears the auto-refresh flag, so the timer stays paused even when visibility returns,
     * until resume is called.
     */
    fun pause() {
        isAutoRefreshEnabled = false
        updateTimerState()
    }

    fun resume() {
        isAutoRefreshEnabled = true
        updateTimerState()
    }

    /**
     * Clears or restores the inline-video pause gate without changing resume/visibility state.
     * When disabling the pause gate, resets the timer (if requested) before resuming so the
     * countdown starts fresh regardless of any existing running state.
     */
    fun setInlineVideoActive(active: Boolean, resetDelayMillis: Long? = null) {
        // A call with the current value returns early, so a reset delay is ignored unless the gate
        // actually flips.
        if (isInlineVideoActive == active) return
        isInlineVideoActive = active
        if (!active && resetDelayMillis != null) {
            suspendableTimer.reset(delayMillis = resetDelayMillis, initialPause = false)
        }
        updateTimerState()
    }

    override fun destroy() {
        // Cancelling the scope stops the visibility collection before the timer itself is
        // destroyed.
        scope.cancel()
        suspendableTimer.destroy()
    }

    private fun updateTimerState() {
        val shouldResume =
            (isVisible || bypassVisibilityCheck) && isAutoRefreshEnabled && !isInlineVideoActive
        resumeOrPause(suspendableTimer, shouldResume)
    }

    private fun resumeOrPause(timer: SuspendableTimer, shouldResume: Boolean) {
        if (shouldResume) timer.resume() else timer.pause()
    }
}
