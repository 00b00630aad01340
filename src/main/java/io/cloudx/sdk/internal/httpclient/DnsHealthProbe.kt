/*
 * Classifies the system resolver's health for one host by running it alongside an optional
 * upstream resolver, each lookup bounded by timeoutMs. The upstream result only serves to tell a
 * broken system resolver from a host that fails everywhere.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.util.withIOContext
import java.net.InetAddress
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Judges the system resolver by resolving one host with it and, where available, with the
 * cache-bypass resolver at the same time.
 */
internal class DnsHealthProbe(
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    private val upstreamResolver: HostResolver? = BidderDnsProber.defaultUpstreamResolver(),
    private val timeoutMs: Long = 2_000L,
    private val slowThresholdMs: Long = 1_000L,
) {

    /**
     * - system gives no answer in time: [ResolverVerdict.SUSPECT_SLOW];
     * - system fails while upstream answers: [ResolverVerdict.SUSPECT_FAILED]; both fail: [ResolverVerdict.UNKNOWN];
     * - system answers only sinkhole addresses: [ResolverVerdict.SUSPECT_DISJOINT];
     * - system answers after [slowThresholdMs]: [ResolverVerdict.SUSPECT_SLOW]; else [ResolverVerdict.HEALTHY].
     */
    suspend fun probe(host: String): ResolverVerdict = withIOContext {
        coroutineScope {
            // Upstream starts first in its own coroutine, so both lookups overlap and the system
            // lookup is not delayed by the upstream one.
            val upstream = upstreamResolver?.let { resolver -> async { resolveWithin(resolver, host) } }
            val start = TimeSource.Monotonic.markNow()
            // Only the system lookup is timed. With the defaults, an answer after 1500 ms gives
            // SUSPECT_SLOW, while one after 800 ms can give HEALTHY.
            val system = resolveWithin(systemResolver, host)
            val systemMs = start.elapsedNow().inWholeMilliseconds
            // Upstream counts as answered only with a usable answer that is not empty. A timeout,
            // a failure or a missing upstream resolver all count as no answer.
            val upstreamAnswered = upstream?.await()?.getOrNull()?.usableAnswers(host)?.isNotEmpty() == true
            when {
                // Order matters: a timeout is checked before failure, and the sinkhole filter
                // before speed, so a slow sinkhole answer reads as SUSPECT_DISJOINT.
                system == null -> ResolverVerdict.SUSPECT_SLOW
                system.isFailure -> if (upstreamAnswered) ResolverVerdict.SUSPECT_FAILED else ResolverVerdict.UNKNOWN
                system.getOrThrow().usableAnswers(host).isEmpty() -> ResolverVerdict.SUSPECT_DISJOINT
                systemMs > slowThresholdMs -> ResolverVerdict.SUSPECT_SLOW
                else -> ResolverVerdict.HEALTHY
            }
        }
    }

    /** Null when [timeoutMs] ran out first. */
    private suspend fun resolveWithin(resolver: HostResolver, host: String): Result<List<InetAddress>>? =
        withTimeoutOrNull(timeoutMs) { runInterruptible { resolveCatching { resolver.resolve(host) } } }
}
