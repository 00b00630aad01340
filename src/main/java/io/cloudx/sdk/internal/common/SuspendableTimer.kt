/*
 * Implements a pausable countdown whose completion is a CompletableDeferred that callers suspend
 * on. reset, pause and resume change plain fields without locking, and the countdown coroutine
 * writes the same fields, so these calls and the scope rely on sharing one thread. Running time is
 * measured on the uptime clock from timeProvider. pause subtracts the time already run from
 * remainingMillis, and resume starts a fresh delay for what is left.
 */
package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One-shot countdown that can be paused and resumed: [awaitTimeout] returns once the timer has
 * run for its full delay, counting only the time it was not paused. [reset] starts a new
 * countdown. Meant to be driven from one thread (the main thread by default).
 */
internal class SuspendableTimer(
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("SuspendableTimer"),
) : CloudXDestroyable {

    private var remainingMillis = 0L
    private var runningSinceMillis = 0L
    private var isRunning = false
    private var countdownJob: Job? = null
    /**
     * Completed once per countdown; only reset replaces it, and only after it has completed.
     */
    private var timeout = CompletableDeferred<Unit>()

    /** Sets a new countdown of [delayMillis]; it starts at once unless [initialPause]. */
    fun reset(delayMillis: Long, initialPause: Boolean) {
        countdownJob?.cancel()
        countdownJob = null
        isRunning = false
        // A waiter of a countdown still in progress keeps waiting, now for the new one.
        if (timeout.isCompleted) timeout = CompletableDeferred()
        // A negative delay is clamped to 0, so the countdown completes as soon as it is resumed.
        remainingMillis = delayMillis.coerceAtLeast(0L)
        if (!initialPause) resume()
    }

    suspend fun awaitTimeout() {
        timeout.await()
    }

    fun pause() {
        if (!isRunning) return
        isRunning = false
        countdownJob?.cancel()
        countdownJob = null
        val ran = timeProvider.uptimeMillis() - runningSinceMillis
        // Example: 5000 ms remaining, paused after 2000 ms of running, leaves 3000 ms; any
        // overshoot clamps to 0.
        remainingMillis = (remainingMillis - ran).coerceAtLeast(0L)
    }

    fun resume() {
        // A completed countdown cannot be resumed; only reset arms it again.
        if (isRunning || timeout.isCompleted) return
        isRunning = true
        runningSinceMillis = timeProvider.uptimeMillis()
        val waitMillis = remainingMillis
        countdownJob = scope.launch {
            delay(waitMillis)
            isRunning = false
            countdownJob = null
            remainingMillis = 0L
            timeout.complete(Unit)
        }
    }

    override fun destroy() {
        // Cancelling timeout makes any caller suspended in awaitTimeout throw
        // CancellationException.
        scope.cancel()
        timeout.cancel()
    }
}
