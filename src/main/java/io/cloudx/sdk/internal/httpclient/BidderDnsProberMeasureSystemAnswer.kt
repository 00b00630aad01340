package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Resolves [host] with the prober's system resolver, keeping any exception as a failed [Result],
 * and pairs the outcome with the time elapsed since [started].
 */
internal fun bidderDnsProberMeasureSystemAnswer(
    started: TimeSource.Monotonic.ValueTimeMark,
    prober: BidderDnsProber,
    host: String
): Pair<Result<List<InetAddress>>, Duration> {
    // Catching Exception here keeps a failed lookup as a Result, so the caller still gets the
    // elapsed time for a resolver that threw.
    val outcome = try {
        Result.success(prober.systemResolver.resolve(host))
    } catch (e: Exception) {
        Result.failure(e)
    }
    // Elapsed time is read after the resolve returns or throws, so it covers the whole lookup,
    // including a slow failure.
    return outcome to started.elapsedNow()
}
