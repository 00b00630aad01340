package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress
import kotlin.time.Duration

/** The timeout branch of the wait: no answer, so `null`. */
internal fun bidderDnsProberAwaitWithinOutcome2(): Pair<Result<List<InetAddress>>, Duration>? = null
