package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Turns the probe's two [Result]s into a [HostReachability] row.
 */
internal object BidderReachability {

    /**
     * When [upstreamAvailable] is false the upstream side is reported as
     * [ResolveOutcome.UNAVAILABLE]: nothing was asked upstream.
     *
     * The overlap is `null` unless both sides answered with addresses; otherwise it tells whether
     * any system address also appears in the upstream answer.
     */
    fun evaluate(
        host: String,
        systemAddresses: Result<List<InetAddress>>?,
        upstreamAddresses: Result<List<InetAddress>>?,
        elapsedMs: Long,
        systemElapsedMs: Long = elapsedMs,
        upstreamElapsedMs: Long = elapsedMs,
        upstreamAvailable: Boolean = true,
        probeGeneration: Int = 1,
    ): HostReachability {
        // A null Result is the timeout branch of the wait, so toOutcome reports it as TIMEOUT
        // rather than FAILED.
        val system = systemAddresses.toOutcome()
        // When upstream is unavailable, any upstreamAddresses passed in are ignored for the
        // outcome but still feed the overlap below.
        val upstream = if (upstreamAvailable) upstreamAddresses.toOutcome()
            else Resolved(ResolveOutcome.UNAVAILABLE)
        val systemList = systemAddresses?.getOrNull().orEmpty()
        val upstreamList = upstreamAddresses?.getOrNull().orEmpty()
        // Overlap needs addresses on both sides: a failure, timeout or empty answer on either side
        // gives null, not false.
        val overlap = when {
            systemList.isEmpty() || upstreamList.isEmpty() -> null
            else -> systemList.any { it in upstreamList }
        }
        return HostReachability(host, system.outcome, system.addressClass, system.failureReason,
            systemElapsedMs, upstream.outcome, upstream.addressClass, upstream.failureReason,
            upstreamElapsedMs, overlap, elapsedMs, probeGeneration)
    }

    private data class Resolved(
        val outcome: ResolveOutcome,
        val addressClass: AddressClass? = null,
        val failureReason: FailureReason? = null,
    )

    private fun Result<List<InetAddress>>?.toOutcome(): Resolved = when {
        /**
         * Null means the wait ran out with no answer at all, which is distinct from a resolver
         * throwing DnsTimeoutException, though both report TIMEOUT.
         */
        this == null -> Resolved(ResolveOutcome.TIMEOUT)
        isFailure -> when (val e = exceptionOrNull()) {
            is DnsTimeoutException -> Resolved(ResolveOutcome.TIMEOUT)
            is DnsUnavailableException -> Resolved(ResolveOutcome.FAILED, failureReason = e.reason())
            is UnknownHostException -> Resolved(ResolveOutcome.NXDOMAIN)
            is InterruptedException -> Resolved(ResolveOutcome.FAILED, failureReason = FailureReason.INTERRUPTED)
            // Any other exception is not named here.
            else -> Resolved(ResolveOutcome.FAILED, failureReason = FailureReason.UNKNOWN)
        }
        /**
         * An empty successful answer counts as NXDOMAIN, the same as UnknownHostException, so
         * ANSWERED always carries at least one address.
         */
        getOrThrow().isEmpty() -> Resolved(ResolveOutcome.NXDOMAIN)
        else -> Resolved(ResolveOutcome.ANSWERED, addressClass = getOrThrow().dominantClass())
    }

    private fun DnsUnavailableException.reason(): FailureReason = when {
        // NoActiveNetworkException is checked before the cause, so it reports NO_ACTIVE_NETWORK
        // even when its cause is an interrupt.
        this is NoActiveNetworkException -> FailureReason.NO_ACTIVE_NETWORK
        cause is InterruptedException -> FailureReason.INTERRUPTED
        else -> FailureReason.RESOLVER_UNAVAILABLE
    }

    /**
     * The most-deviant class across the set, never the most-healthy one: a host answering both a
     * routable address and `127.0.0.1` is reported as loopback.
     *
     * Least-routable first: [AddressClass.LOOPBACK] and [AddressClass.UNSPECIFIED] share a rank,
     * then [AddressClass.PRIVATE]. Public addresses are skipped, so a set with no non-public
     * address is [AddressClass.PUBLIC].
     */
    private fun List<InetAddress>.dominantClass(): AddressClass =
        mapNotNull { it.nonPublicClassOrNull() }.minByOrNull {
            // Lower rank wins in minByOrNull; PUBLIC never reaches this because
            // nonPublicClassOrNull drops public addresses.
            when (it) {
                AddressClass.LOOPBACK, AddressClass.UNSPECIFIED -> 0
                AddressClass.PRIVATE -> 1
                AddressClass.PUBLIC -> 2
            }
        } ?: AddressClass.PUBLIC

    /**
     * Where a present address actually routes, as a class — or `null` for an address that is
     * none of the non-public classes.
     */
    private fun InetAddress.nonPublicClassOrNull(): AddressClass? = when {
        isLoopbackAddress -> AddressClass.LOOPBACK
        isAnyLocalAddress -> AddressClass.UNSPECIFIED
        isLinkLocalAddress || isSiteLocalAddress -> AddressClass.PRIVATE
        // The rest of 0.0.0.0/8, such as `0.1.2.3`, reaches nothing either.
        this is Inet4Address && address.size == 4 && address[0] == 0.toByte() -> AddressClass.UNSPECIFIED
        else -> null
    }
}
