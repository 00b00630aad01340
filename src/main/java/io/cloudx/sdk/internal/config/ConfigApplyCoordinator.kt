package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Subscribes to a [ConfigStore] and routes changes to every [ConfigRewire], then reports the
 * generation at which every rewire has settled.
 *
 * [start] seeds a local "last applied" cursor with the store's initial snapshot. When a
 * subsequent StateFlow emission's generation advances beyond that cursor, it walks the rewire
 * list in **registration order**, catching and logging `Exception` per rewire (so a single
 * failing rewire does not block the others), then advances the cursor and calls
 * [ConfigStore.reportAppliedThrough].
 *
 * **Lifecycle.** [stop] cancels the collector, discards pending applied reports in the store
 * and invokes [onStop].
 */
internal class ConfigApplyCoordinator(
    private val store: ConfigStore,
    private val rewires: List<ConfigRewire>,
    private val scope: CoroutineScope,
    private val onStop: () -> Unit = {},
) {
    private val logger: CloudXLogger = CXLogger.forComponent("ConfigApplyCoordinator")

    @Volatile
    private var job: Job? = null

    fun start() {
        // A second start while a collector exists is ignored, so each rewire runs once per
        // generation even if start is called twice.
        if (job != null) return
        // Seed local cursor with the store's initial snapshot.
        val baseline = store.initial
        job = scope.launch {
            // Only a strictly higher generation than this cursor is applied, so a StateFlow replay
            // of the current value on subscribe does nothing.
            var last = baseline
            store.snapshots.collect { snap ->
                if (snap.generation <= last.generation) {
                    // Same-generation re-emission or stale publication; nothing to apply.
                    return@collect
                }
                for (rewire in rewires) {
                    // Checking before each rewire stops the walk promptly after stop instead of
                    // running the remaining rewires on a cancelled scope.
                    ensureActive()
                    try {
                        rewire.onApplied(last, snap)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        logger.e(
                            "Config rewire ${rewire.javaClass.simpleName} failed for generation ${snap.generation}",
                            e,
                        )
                    }
                }
                // The cursor advances even when some rewires threw, so a failed generation is not
                // retried; the next apply diffs from this snapshot.
                last = snap
                ensureActive()
                try {
                    // Reported only after every rewire has run, so a reported generation means all
                    // rewires have seen it.
                    store.reportAppliedThrough(snap.generation)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.e(
                        "Config apply report failed for generation ${snap.generation}",
                        e,
                    )
                }
            }
            // The StateFlow collector ends only when the scope is cancelled.
        }
    }

    fun stop() {
        // Clearing job lets a later start launch a fresh collector.
        job?.cancel()
        job = null
        // Drop any pending applied reports before the stop callback runs.
        store.discardPendingApplied()
        onStop()
    }
}
