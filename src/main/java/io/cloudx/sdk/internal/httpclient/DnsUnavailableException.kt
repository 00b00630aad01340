package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/** A resolver could not be asked at all (no network, interrupted, quarantined). */
internal open class DnsUnavailableException(message: String) : UnknownHostException(message)
