package io.cloudx.sdk.internal.config

/**
 * Persists snapshots applied from an auction envelope. Snapshots from other
 * sources are not persisted.
 */
internal class CachePersistRewire(
    private val persist: (snapshot: ConfigSnapshot) -> Unit,
) : ConfigRewire {

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        // Only auction-sourced snapshots are saved, so applies from other sources never overwrite
        // the cache.
        if (current.source == ApplySource.AuctionEnvelope) {
            persist(current)
        }
    }
}
