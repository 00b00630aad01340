package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress
import kotlin.time.Duration

/** The answer branch of the wait: hands the timed answer back unchanged. */
internal fun bidderDnsProberAwaitWithinOutcome1(
    answer: Pair<Result<List<InetAddress>>, Duration>
): Pair<Result<List<InetAddress>>, Duration> = answer
