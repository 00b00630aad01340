package io.cloudx.sdk.internal.httpclient

/**
 * Signals that there is no active network to resolve hosts on.
 */
internal class NoActiveNetworkException(message: String) : DnsUnavailableException(message)
