package io.cloudx.sdk.internal.httpclient

import android.os.Build

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger

import java.net.InetAddress

import kotlin.time.Duration
import kotlin.time.TimeSource

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Probes DNS resolution of each intended bidder host to detect sinkholing.
 * Results are passed to [BidderReachabilityStore].
 *
 */
internal class BidderDnsProber(
    /**system DNS the app actually sees — surfaces sinkholing. */
    internal val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    /**bypass-cache DNS to classify genuine network unreachable from sinkholing. */
    private val upstreamResolver: HostResolver? = defaultUpstreamResolver(),
    private val perHostTimeoutMs: Long = PER_HOST_TIMEOUT_MS,
    maxConcurrentHosts: Int = MAX_CONCURRENT_HOSTS,
    private val store: BidderReachabilityStore,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val logger = CXLogger.forComponent("BidderDnsProber")

    /** Limits how many hosts are measured concurrently. */
    private val hostPermits = Semaphore(maxConcurrentHosts)

    companion object {
        private const val PER_HOST_TIMEOUT_MS = 2_000L
        private const val MAX_CONCURRENT_HOSTS = 4
        fun defaultUpstreamResolver(): HostResolver? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) CacheBypassHostResolver(PER_HOST_TIMEOUT_MS) else null
    }

    /**
     * Probe every host of every bidder and publish the map to [store].
     * The map's generation is the store's generation captured *before*
     * probing.
     */
    suspend fun probe(bidders: Map<AdNetwork, List<String>>) {
        try {
            // The generation is read before any host is measured, so a store that has moved on
            // during probing can tell these results are stale.
            val generation = store.currentGeneration()
            // Each host is measured in `scope`, with concurrency bounded
            // by `hostPermits`.
            val results = bidders
                .filterValues { it.isNotEmpty() }
                .mapValues { (_, hosts) ->
                    hosts.map { host ->
                        scope.async {
                            // A permit is held for the whole measurement of one host, so at most
                            // maxConcurrentHosts hosts resolve at once.
                            hostPermits.withPermit {
                                measure(host, generation)
                            }
                        }
                    }
                }
                .mapValues { (_, deferred) -> deferred.awaitAll() }
            // Publishing happens only after every host of every bidder has finished or timed out;
            // a failure before this point publishes nothing.
            store.publish(results)
            logSummary(results)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller still cancels the probe rather than being
            // logged as an abandoned probe.
            throw e
        } catch (e: Exception) {
            logger.d("Probe abandoned: $e")
        }
    }

    private suspend fun measure(host: String, generation: Int): HostReachability {
        val start = TimeSource.Monotonic.markNow()

        val upstream = upstreamResolver
        // Both lookups start at once from the same mark, so each duration is measured from the
        // start of this host, not from when its own lookup began.
        val systemDeferred = scope.async { bidderDnsProberMeasureSystemAnswer(start, this@BidderDnsProber, host) }
        // Without an upstream resolver (below Android Q by default) only the system lookup runs,
        // and the evaluation is told there was no bypass-cache attempt.
        val upstreamDeferred = upstream?.let { u -> scope.async { bidderDnsProberMeasureUpstreamAnswer(start, u, host) } }
        // Shared per-host budget for both attempts, so each host costs at
        // most one perHostTimeoutMs.
        val budget = scope.async { delay(perHostTimeoutMs) }

        try {
            val systemResult = awaitWithin(systemDeferred, budget)
            val upstreamResult = upstreamDeferred?.let { awaitWithin(it, budget) }
            val elapsedMs = start.elapsedNow().inWholeMilliseconds
            return BidderReachability.evaluate(
                host = host,
                systemAddresses = systemResult?.first,
                upstreamAddresses = upstreamResult?.first,
                elapsedMs = elapsedMs,
                systemElapsedMs = systemResult?.second?.inWholeMilliseconds
                    ?: elapsedMs,
                upstreamElapsedMs = upstreamResult?.second?.inWholeMilliseconds
                    ?: elapsedMs,
                upstreamAvailable = upstream != null,
                probeGeneration = generation,
            )
        } finally {
            // Cancels the budget on early return; harmless no-op after it fired.
            budget.cancel()
        }
    }

    /**
     * Awaits [job], but also gives up when the per-host [budget] has
     * fired. Returns null on budget expiry, after cancelling [job].
     */
    private suspend fun awaitWithin(
        job: Deferred<Pair<Result<List<InetAddress>>, Duration>>,
        budget: Deferred<Unit>,
    ): Pair<Result<List<InetAddress>>, Duration>? =
        select<Pair<Result<List<InetAddress>>, Duration>?> {
            job.onAwait { it }
            // The budget fires only once per host, so after the system attempt has consumed time,
            // the upstream attempt gets just what remains of the same perHostTimeoutMs; once the
            // budget has fired, any later await here returns null at once.
            budget.onJoin { null }
        }.also { if (it == null) job.cancel() }

    private fun logSummary(results: Map<AdNetwork, List<HostReachability>>) {
        // An empty input map (or bidders with no hosts) logs nothing.
        if (results.isEmpty()) return
        val sinkholed = results.filterValues { hosts -> hosts.any { it.sinkholed } }.keys
        logger.i(
            if (sinkholed.isEmpty()) {
                "Probed ${results.size} bidder(s); no sinkholed hosts"
            } else {
                "Probed ${results.size} bidder(s); sinkholed hosts for ${sinkholed.joinToString { it.networkName }}"
            }
        )
    }
}
