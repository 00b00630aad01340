package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-singleton registry mapping `adUnitId -> AdUnitCoordinator`.
 *
 * [clearAll] walks the registry, calls
 * [AdUnitCoordinator.flushUncommitted] on each entry with
 * reason `deinitialize`, and clears the map.
 *
 * **Blank-id guard.** Ad units with blank identifiers
 * fall through to a shared fallback coordinator rather than a per-id
 * entry.
 *
 * **Lookup semantics.** [forAdUnit] uses
 * [ConcurrentHashMap.putIfAbsent] which is atomic on JVM. The non-blank
 * branch therefore guarantees one coordinator per ad unit ID under
 * concurrent first-caller creation.
 */
internal object AdUnitCoordinators {
    /** Per-ad-unit coordinator registry. */
    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    /**
     * Fallback coordinator returned for blank ad-unit IDs. Untracked by the
     * `coordinators` map, so [clearAll] does not flush it.
     */
    private val blankIdCoordinator = AdUnitCoordinator("")

    /**
     * Returns the existing coordinator for [adUnitId], or creates one atomically
     * on first call.
     */
    fun forAdUnit(adUnitId: String): AdUnitCoordinator {
        // Blank IDs share one coordinator that is kept outside the map, so clearAll and flushAll
        // never reach it.
        if (adUnitId.isBlank()) return blankIdCoordinator

        // For ConcurrentMap, Kotlin's getOrPut uses putIfAbsent, so concurrent first callers all
        // get the stored instance, though the lambda may run more than once.
        return coordinators.getOrPut(adUnitId) { AdUnitCoordinator(adUnitId) }
    }

    /**
     * Flushes uncommitted fills across every tracked coordinator
     * with reason `deinitialize`, then clears the map.
     */
    fun clearAll() {
        // Every coordinator is flushed before the map is cleared, so uncommitted fills are
        // released rather than dropped along with their owners.
        coordinators.values.forEach { it.flushUncommitted("deinitialize") }
        // The map is not locked here, so a coordinator created between the flush and the clear is
        // removed without being flushed.
        coordinators.clear()
    }

    /**
     * Flushes uncommitted fills for every tracked ad-unit coordinator
     * with [reason] while preserving the registry.
     */
    fun flushAll(reason: String) {
        // The registry is kept, so later forAdUnit calls reuse the same coordinators.
        coordinators.values.forEach { it.flushUncommitted(reason) }
    }

    /**
     * Flushes only uncommitted fills whose originating host activity is [activity].
     */
    fun flushUncommittedForActivity(activity: Activity) {
        coordinators.values.forEach { it.flushUncommittedIfOriginatingActivity(activity) }
    }
}
