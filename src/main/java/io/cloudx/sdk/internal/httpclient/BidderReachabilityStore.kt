package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Per-process snapshot of the most recent reachability probe, plus the cache-lifecycle generation.
 * [evidence] is the probe's per-network results per host. Reads are lock-free: a read observes
 * either the previous or the new immutable snapshot, never a torn mix. `publish` replaces the
 * snapshot without touching the generation; `clear` drops the snapshot and bumps the generation so
 * results stamped with an older generation can be recognized and dropped. The @Volatile fields
 * publish cross-thread.
 */
internal class BidderReachabilityStore(private val timeProvider: TimeProviderService = TimeProviderService()) {

    private class Snapshot(val evidence: Map<AdNetwork, List<HostReachability>>, val publishedAtElapsedMs: Long)

    @Volatile private var snapshot: Snapshot? = null

    /**
     * Monotonic counter other state can stamp onto itself to detect a cache-lifecycle change.
     * Starts at 1 and only increases (first `clear` -> 2).
     */
    @Volatile private var nextGeneration: Int = 1

    /** Read bundle: evidence + current age, from one snapshot. null before the first publish. */
    class Reading(val evidence: Map<AdNetwork, List<HostReachability>>, val ageMs: Long)

    fun read(): Reading? {
        /**
         * Reads the volatile field once, so evidence and age both come from the same snapshot even
         * if publish or clear runs concurrently.
         */
        val s = snapshot ?: return null
        /**
         * Age is measured on the elapsed-realtime clock and floored at 0, so a clock reading
         * behind the publish anchor yields 0 rather than a negative age. Example: published at
         * 10_000, now 12_500 gives ageMs = 2_500.
         */
        return Reading(s.evidence, (timeProvider.elapsedRealtime() - s.publishedAtElapsedMs).coerceAtLeast(0L))
    }

    /** Evidence only (empty when unknown). For callers that never apply freshness. */
    fun evidence(): Map<AdNetwork, List<HostReachability>> = snapshot?.evidence ?: emptyMap()

    /** Current generation; increments on every [clear]. */
    fun currentGeneration(): Int = nextGeneration

    /** Replace the evidence snapshot and reset the age anchor to now. Does NOT bump the generation. */
    fun publish(results: Map<AdNetwork, List<HostReachability>>) {
        // The results map is stored as given; a later publish replaces it but never merges into
        // it.
        snapshot = Snapshot(results, timeProvider.elapsedRealtime())
    }

    /** Drop the snapshot and advance the generation (host-set / cache-lifecycle invalidation). */
    fun clear() {
        // The snapshot is dropped before the generation advances, so a reader may briefly see no
        // evidence while the generation still holds its old value.
        snapshot = null
        // This read-modify-write on a volatile field is not atomic, so two concurrent clear calls
        // can advance the generation by one instead of two.
        nextGeneration += 1
    }
}
