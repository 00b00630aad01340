package io.cloudx.sdk.internal.ads.coordinator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Launchable preload-request body. Fires the preload-only loader,
 * deposits a loaded entry as the warm fill, or records a failure.
 *
 * If the deposit is rejected, the loaded wrapper has no owner, so it is
 * destroyed and the attempt counts as a failure.
 *
 * **The `finally` clause:**
 *   - `compareAndSet(myJob, null)` on `preloadJob`; only when that succeeds
 *     is `preloadInFlight` set to false.
 *   - [AdUnitCoordinator.evaluateGuardrail] runs unless the job was cancelled.
 */
internal suspend fun CoroutineScope.startPreloadJob(
    loader: PreloadLoader,
    coordinator: AdUnitCoordinator,
    config: PreloadConfig,
) {
    // Set on cancellation so the guardrail evaluation in `finally` is skipped.
    var cancelled = false
    try {
        // Exactly one branch per run touches the backoff state: a successful deposit resets it,
        // and every other outcome records one failure.
        when (val outcome = loader.load()) {
            is PreloadOutcome.Loaded -> {
                val deposited = coordinator.coordinatorDepositPreload(outcome.entry, config)
                if (deposited) {
                    // Warm fill installed — the entry is now owned by the coordinator.
                    // Reset failure backoff.
                    coordinator.resetPreloadBackoff()
                } else {
                    // The deposit was rejected; nothing owns the wrapper, so destroy it.
                    coordinator.destroyOrphanPreloadWrapper(outcome.entry)
                    // A rejected deposit counts as a failed attempt, so a loader that keeps
                    // producing unusable entries still advances the backoff.
                    coordinator.recordPreloadFailure()
                }
            }
            is PreloadOutcome.Failed -> coordinator.recordPreloadFailure()
        }
    } catch (ce: CancellationException) {
        cancelled = true
        // Rethrowing keeps cancellation propagating to the parent; the generic Exception handler
        // below would otherwise catch it and record it as a failure.
        throw ce  // re-raise so structured concurrency unwinds normally
    } catch (e: Exception) {
        coordinator.logger.e("Preload load threw", e)
        coordinator.recordPreloadFailure()
    } finally {
        // Only the job that still owns the `preloadJob` slot clears the in-flight flag.
        if (coordinator.preloadJob.compareAndSet(this.coroutineContext[Job], null)) {
            coordinator.preloadInFlight.set(false)
        }

        // A cancelled job skips the guardrail so that teardown does not trigger fresh preload
        // decisions.
        if (!cancelled) {
            coordinator.evaluateGuardrail(config)
        }
    }
}
