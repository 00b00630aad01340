/*
 * Records each network's adapter init state in a concurrent map and counts the changes in a state
 * flow. Every mark writes the map first and then bumps the counter, so anyone woken by a new
 * revision reads the updated status.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Per-network adapter init status, safe for concurrent marks. Every change bumps [revision], so
 * observers (the debugger) and waiters ([awaitInitConcluded]) see it.
 */
internal class AdapterReadinessRegistry {

    private val statuses = ConcurrentHashMap<AdNetwork, AdapterInitStatus>()
    private val revisionFlow = MutableStateFlow(0L)

    /** Emits a new value whenever any network's status changes. */
    val revision: Flow<Long> = revisionFlow.asStateFlow()

    fun markStarted(network: AdNetwork) = set(network, AdapterInitStatus.Initializing)

    fun markReady(network: AdNetwork) = set(network, AdapterInitStatus.Ready)

    fun markFailed(network: AdNetwork) = set(network, AdapterInitStatus.Failed)

    /**
     * A network that was never marked reports NotStarted.
     */
    fun statusOf(network: AdNetwork): AdapterInitStatus = statuses[network] ?: AdapterInitStatus.NotStarted

    fun isReady(network: AdNetwork): Boolean = statusOf(network) == AdapterInitStatus.Ready

    fun isFailed(network: AdNetwork): Boolean = statusOf(network) == AdapterInitStatus.Failed

    /** Networks whose init has started and not yet concluded. */
    fun inProgress(): Set<AdNetwork> =
        statuses.filterValues { it == AdapterInitStatus.Initializing }.keys.toSet()

    /** Suspends until [network]'s init has concluded, ready or failed. */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        // StateFlow.first checks the current revision at once, so a network that has already
        // concluded returns without waiting.
        revisionFlow.first { isConcluded(network) }
    }

    private fun isConcluded(network: AdNetwork): Boolean =
        statusOf(network).let { it == AdapterInitStatus.Ready || it == AdapterInitStatus.Failed }

    private fun set(network: AdNetwork, status: AdapterInitStatus) {
        // The map is written before the bump. In the reverse order, a waiter could wake and still
        // read the old status.
        statuses[network] = status
        // update increments atomically, so concurrent marks never lose a count, even when
        // observers see only the latest revision.
        revisionFlow.update { it + 1 }
    }
}
