package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Resolves [host] with the upstream [resolver], keeping any exception as a failed [Result],
 * and pairs the outcome with the time elapsed since [started].
 */
internal fun bidderDnsProberMeasureUpstreamAnswer(
    started: TimeSource.Monotonic.ValueTimeMark,
    resolver: io.cloudx.sdk.internal.httpclient.HostResolver,
    host: String
): Pair<Result<List<InetAddress>>, Duration> {
    // Any exception becomes a failed Result here, so BidderReachability can map it to TIMEOUT,
    // NXDOMAIN or FAILED instead of the probe aborting.
    val outcome = try {
        Result.success(resolver.resolve(host))
    } catch (e: Exception) {
        Result.failure(e)
    }
    // The timestamp is taken after the attempt on both branches, so a failure still reports how
    // long the upstream took.
    return outcome to started.elapsedNow()
}
