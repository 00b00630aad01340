package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Drives the per-bidder host reachability probes.
 *
 * [start] seeds the host map and fires a probe sweep in [scope]. A single network-change watcher is
 * registered the first time a non-empty host map is seen: on a change it cancels the in-flight
 * sweep, clears the reachability store and re-fires the sweep against the current hosts.
 */
internal class BidderProbeRunner(
    private val scope: CoroutineScope,
    private val store: io.cloudx.sdk.internal.httpclient.BidderReachabilityStore,
    private val runProbe: suspend (Map<AdNetwork, List<String>>) -> Unit,
    private val watchNetwork: (onNetworkChange: () -> Unit) -> Unit,
) {

    private val lock = Any()
    private var hosts: Map<AdNetwork, List<String>> = emptyMap()
    /**
     * Set once and never reset, so at most one network-change watcher is ever registered for the
     * life of this runner.
     */
    private var watching = false

    /**
     * Seeds the initial host map and fires a sweep immediately, arming the network watcher. An empty
     * initial map launches nothing.
     */
    fun start(initial: Map<AdNetwork, List<String>>) {
        synchronized(lock) {
            hosts = initial
            if (initial.isNotEmpty()) {
                scope.launch { runProbe(initial) }
                watch()
            }
        }
    }

    /** Replaces the host map when it changed and restarts the sweep against the new hosts. */
    fun update(next: Map<AdNetwork, List<String>>) {
        synchronized(lock) {
            // Map equality is by content, so re-sending the same hosts neither cancels the running
            // sweep nor clears the store.
            if (next == hosts) return
            hosts = next
            // Re-probe the changed host set against the current transport.
            restart()
            // The watcher may not be armed yet if start saw an empty map; the first non-empty
            // update arms it.
            if (hosts.isNotEmpty()) watch()
        }
    }

    // Arm the network-change watcher once; re-fire the sweep on any change.
    private fun watch() {
        if (watching) return
        watching = true
        watchNetwork {
            synchronized(lock) {
                // Cancel the in-flight run and re-fire it while there are hosts to probe.
                if (hosts.isNotEmpty()) restart()
            }
        }
    }

    // Cancel every running sweep in the scope and clear the reachability store before re-firing
    // the sweep, so a superseded sweep can't report over the cleared state.
    private fun restart() {
        // This cancels every child of the scope, not just the probe sweep, so anything else
        // launched in this scope is cancelled too.
        scope.coroutineContext.cancelChildren()
        store.clear()
        // Captured before launching so the sweep probes the hosts that were current at restart,
        // even if update replaces the map later.
        val snapshot = hosts
        if (snapshot.isNotEmpty()) scope.launch { runProbe(snapshot) }
    }
}
