package io.cloudx.sdk.internal.httpclient

/**
 * One probed host: how the system resolver and the cache-bypass (upstream) resolver answered,
 * in the fields of a `load.bidderReachability` entry.
 */
internal data class HostReachability(
    val host: String,
    val systemOutcome: ResolveOutcome,
    val systemClass: AddressClass?,
    val systemFailureReason: FailureReason?,
    val systemElapsedMs: Long,
    val upstreamOutcome: ResolveOutcome,
    val upstreamClass: AddressClass?,
    val upstreamFailureReason: FailureReason?,
    val upstreamElapsedMs: Long,
    val addressesOverlap: Boolean?,
    val elapsedMs: Long,
    val probeGeneration: Int,
) {
    /**
     * The system resolver hides the host: it answers a loopback/unspecified address, or gives no
     * answer while the upstream resolver answers a public one.
     */
    val sinkholed: Boolean
        get() = (systemOutcome == ResolveOutcome.ANSWERED &&
            (systemClass == AddressClass.LOOPBACK || systemClass == AddressClass.UNSPECIFIED)) ||
            (systemOutcome == ResolveOutcome.NXDOMAIN &&
                upstreamOutcome == ResolveOutcome.ANSWERED && upstreamClass == AddressClass.PUBLIC)
}
