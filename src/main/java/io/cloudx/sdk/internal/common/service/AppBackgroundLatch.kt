package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Process foreground signal.
 *
 * Observing the `ProcessLifecycleOwner` flips on every stop/start, which makes "was backgrounded since
 * capture" decidable. [install] is idempotent.
 */
internal object AppBackgroundLatch {

    private val logger = CXLogger.forComponent("AppBackgroundLatch")

    private val registered = AtomicBoolean(false)
    private val known = AtomicBoolean(false)
    private val awaitingAttach = AtomicBoolean(false)

    /** True while the process is not visible to the user (ProcessLifecycleOwner not STARTED). */
    @Volatile
    private var backgrounded = false

    /** Monotonic count of the process entering the background. */
    private val stops = AtomicLong(0L)

    fun install() {
        runCatching { install(ProcessLifecycleOwner.get().lifecycle) }
            .onFailure { logger.w("Could not observe the process lifecycle: ${it.message}") }
    }

    internal fun install(lifecycle: Lifecycle) {
        // Only the first caller registers an observer; later calls return without touching state.
        if (!registered.compareAndSet(false, true)) return

        runCatching {
            // INITIALIZED means the owner has not been attached yet, so its state says nothing
            // about visibility; the first event decides instead.
            if (lifecycle.currentState == Lifecycle.State.INITIALIZED) {
                awaitingAttach.set(true)
                logger.d("Process lifecycle is not attached yet; appForegrounded waits for it")
            } else {
                backgrounded = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                known.set(true)
            }

            lifecycle.addObserver(
                LifecycleEventObserver { _, event ->
                    if (awaitingAttach.compareAndSet(true, false)) {
                        // The first event after attach is treated as starting from background; an
                        // ON_START right after clears it, ON_STOP keeps it.
                        backgrounded = true
                        known.set(true)
                    }

                    onLifecycleEvent(event)
                },
            )
        }.onFailure {
            // Rolling back every flag lets a later install call retry from scratch instead of
            // being blocked by the compare-and-set.
            awaitingAttach.set(false)
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${it.message}")
        }
    }

    internal fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                backgrounded = true
                stops.incrementAndGet()
            }
            Lifecycle.Event.ON_START -> backgrounded = false
            else -> Unit
        }
    }

    /** Snapshot of the current lifecycle state. */
    fun mark(): BackgroundMark = BackgroundMark(backgrounded = backgrounded, stops = stops.get(), known = known.get())

    /**
     * Whether the process has been continuously in the foreground since [mark]. `null` when the signal
     * was unknown at [mark].
     */
    fun foregroundedSince(mark: BackgroundMark): Boolean? {
        // Without a known state at capture time, no answer is given rather than guessing
        // foreground.
        if (!mark.known) return null
        // A stop after the mark bumps the count, so a background-and-return still reads false even
        // though the process is visible again.
        return !mark.backgrounded && stops.get() == mark.stops
    }

    internal fun resetForTest(installed: Boolean = true) {
        backgrounded = false
        stops.set(0L)
        registered.set(installed)
        known.set(installed)
        awaitingAttach.set(false)
    }
}
