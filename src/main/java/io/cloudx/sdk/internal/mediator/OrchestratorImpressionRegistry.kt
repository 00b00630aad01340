package io.cloudx.sdk.internal.mediator

/**
 * Maps a mediation provider's impression callback back to the orchestrator attempt
 * that won the auction.
 *
 * Pickup is **ad-specific**, not FIFO-by-key: each key keeps a small ring of pending
 * selections, and a provider callback picks the pending whose [MediatorAdFingerprint],
 * when both sides are known, does not contradict the event's. Missing/blank identity
 * values are wildcard-compatible. Among the compatible pendings, the one with the most
 * matching identity values wins, and ties go to the most recently recorded one.
 *
 * Disambiguation inspects only [MediatorAdFingerprint.creativeId] and
 * [MediatorAdFingerprint.networkPlacement].
 */
internal class OrchestratorImpressionRegistry {

    private data class Key(val platform: String, val mediatorAdUnitId: String)

    internal data class Pending(val attempt: OrchestratorAttemptIdentity, val fingerprint: MediatorAdFingerprint)

    private val lock = Any()
    private val selections = HashMap<Key, ArrayDeque<Pending>>()

    fun record(
        platform: String,
        mediatorAdUnitId: String?,
        attempt: OrchestratorAttemptIdentity,
        fingerprint: MediatorAdFingerprint,
    ) {
        val key = key(platform, mediatorAdUnitId) ?: return
        /**
         * All map and ring access happens under this lock, since ArrayDeque and HashMap are not
         * thread-safe.
         */
        synchronized(lock) {
            val pending = selections.getOrPut(key) { ArrayDeque() }
            pending.addLast(Pending(attempt, fingerprint))
            // Bound the ring per key; the oldest selections are dropped first.
            while (pending.size > MAX_PENDING_PER_UNIT) pending.removeFirst()
        }
    }

    /** Returns the attempt this provider [mediatorAdUnitId] impression belongs to, removing it. */
    fun pop(
        platform: String,
        mediatorAdUnitId: String?,
        fingerprint: MediatorAdFingerprint,
    ): OrchestratorAttemptIdentity? {
        val key = key(platform, mediatorAdUnitId) ?: return null
        synchronized(lock) {
            val pending = selections[key] ?: return null
            val chosen = pending.select(fingerprint) ?: return null
            // Removes by equality; two pendings with equal attempt and fingerprint are
            // interchangeable, so dropping the first is fine.
            pending.remove(chosen)
            // Empty rings are removed so the map holds only keys with pending selections.
            if (pending.isEmpty()) selections.remove(key)
            return chosen.attempt
        }
    }

    /** Drops every pending selection for [auctionId]. */
    fun forget(auctionId: String) {
        synchronized(lock) {
            val iterator = selections.entries.iterator()
            while (iterator.hasNext()) {
                val pending = iterator.next().value
                pending.removeAll { it.attempt.auctionId == auctionId }
                // Same rule as pop: a key whose ring empties after removal leaves the map.
                if (pending.isEmpty()) iterator.remove()
            }
        }
    }

    private fun List<Pending>.select(event: MediatorAdFingerprint): Pending? {
        // If every pending contradicts the event, the list is empty and nothing is popped, so a
        // stray callback cannot consume an unrelated selection.
        val candidates = filter { !it.fingerprint.contradicts(event) }
        return candidates.maxWithOrNull(
            compareBy<Pending> { it.fingerprint.matchCount(event) }.thenBy { this@select.indexOf(it) },
        )
    }

    private fun key(platform: String, mediatorAdUnitId: String?): Key? {
        // Platform is trimmed and lowercased so "MAX " and "max" share one key; a blank platform
        // or unit id yields no key, and the call does nothing.
        val normalizedPlatform = platform.trim().lowercase().ifEmpty { return null }
        val id = mediatorAdUnitId?.trim()?.ifEmpty { null } ?: return null
        return Key(normalizedPlatform, id)
    }

    private companion object {
        /** Maximum number of pending selections kept per key. */
        const val MAX_PENDING_PER_UNIT = 8

        /** Two known, non-matching identity values disprove a match; blanks never do. */
        fun MediatorAdFingerprint.contradicts(event: MediatorAdFingerprint): Boolean =
            differs(creativeId, event.creativeId) ||
                differs(networkPlacement, event.networkPlacement)

        /**
         * Blank own values never count; values are trimmed before comparison, so " c1" matches
         * "c1".
         */
        fun MediatorAdFingerprint.matchCount(event: MediatorAdFingerprint): Int = listOf(
            creativeId to event.creativeId,
            networkPlacement to event.networkPlacement,
        ).count { (mine, theirs) ->
            !mine.isNullOrBlank() && mine.trim() == theirs?.trim()
        }

        fun differs(mine: String?, theirs: String?): Boolean {
            if (mine.isNullOrBlank() || theirs.isNullOrBlank()) return false
            return mine.trim() != theirs.trim()
        }
    }
}
