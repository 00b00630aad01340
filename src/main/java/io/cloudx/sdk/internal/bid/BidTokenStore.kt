package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe session store for bid-token extras, keyed by network, ad format, and placement. A miss
 * (nothing stored, or the entry already taken) just leaves that network without a token.
 *
 * How a generated token is scoped depends on the network, according to [bidTokenScope]: Pangle and
 * TaurusX are scoped to a placement, Mintegral, UnityAds and GoogleWaterfall to an ad format, and the
 * rest are good across the whole session.
 *
 * Validity per network:
 * - FRESH: in the store and within the network TTL, so it can be used.
 * - STALE: in the store but past the TTL, so it is dropped and not used.
 * - Miss: not in the store (nothing fetched, or just dropped).
 *
 * A token is taken effectively once: [takeWithState] removes the entry, so two callers for the same
 * key can never both take the one value.
 */
internal class BidTokenStore(
    private val maxAgeMsFor: (AdNetwork) -> Long,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val copyExtras: (Bundle) -> Bundle = { Bundle(it) },
) {

    data class Taken(val state: State, val extras: Bundle?)

    private data class Key(val network: AdNetwork, val adUnitId: String?, val adFormat: String?)

    private class Entry(val extras: Bundle, val collectedAtMs: Long)

    private val entries = ConcurrentHashMap<Key, Entry>()

    /** Store a copy of [extras] stamped with the current time (a collection time). */
    fun put(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat, extras: Bundle) {
        /**
         * A later put for the same key replaces the earlier entry and restarts its age. The bundle
         * is copied before storing, so changes the caller makes to extras after put do not reach
         * the stored token.
         */
        entries[keyFor(network, adUnitId, adFormat)] = Entry(copyExtras(extras), timeProvider.elapsedRealtime())
    }

    /**
     * Take the token for [network], [adUnitId], and [adFormat] (handing back the copy made at
     * [put]), with its freshness verdict. Remove the entry even when it is stale, so the next take
     * for the same key gets MISS.
     */
    fun takeWithState(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Taken {
        // Removal and lookup happen in one atomic remove, so only one of two racing callers gets
        // the entry; the other gets MISS.
        val entry = entries.remove(keyFor(network, adUnitId, adFormat))
            ?: return Taken(State.MISS, null)
        return if (isFresh(entry, network)) {
            Taken(State.FRESH, entry.extras)
        } else {
            // A stale entry is still removed, so the next take for this key is MISS rather than
            // STALE again.
            Taken(State.STALE, null)
        }
    }

    fun take(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Bundle? =
        takeWithState(network, adUnitId, adFormat).extras

    /** Is a fresh (within-TTL) token stored? Read-only: nothing is taken or removed. */
    fun hasFresh(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Boolean {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return false
        return isFresh(entry, network)
    }

    /**
     * The verdict a [takeWithState] would reach, without taking. FRESH or STALE when an entry is
     * present, MISS when there is none.
     */
    fun peekState(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): State {
        // This reads without removing, so a take that follows may find a different verdict or no
        // entry at all.
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return State.MISS
        return if (isFresh(entry, network)) State.FRESH else State.STALE
    }

    private fun isFresh(entry: Entry, network: AdNetwork): Boolean =
        (timeProvider.elapsedRealtime() - entry.collectedAtMs) < maxAgeMsFor(network)

    private fun keyFor(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Key {
        // Fields outside the network's scope are stored as null, so e.g. a FORMAT network with
        // units "a" and "b" of the same format maps both to one key.
        val scope = network.bidTokenScope()
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
            adFormat = adFormat.name.takeIf { scope.isFormatScoped },
        )
    }

    /** The freshness verdict of a stored token, see [takeWithState] and [peekState]. */
    enum class State { FRESH, STALE, MISS }
}
