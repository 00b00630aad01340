package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/** A resolver gave no answer in time. */
internal class DnsTimeoutException(message: String) : UnknownHostException(message)
