package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.InetAddress

/**
 * True for addresses a resolver hands out instead of a real answer:
 * loopback, the unspecified address, and anything in `0.0.0.0/8`.
 */
internal fun InetAddress.isDnsSinkhole(): Boolean {
    if (isLoopbackAddress || isAnyLocalAddress) return true
    return when (this) {
        is Inet4Address -> address.size == 4 && address[0].toInt() == 0 // 0.0.0.0/8 ("this network")
        else -> false
    }
}

/**
 * True when the host is a loopback name (`localhost`) or a literal loopback
 * IP (`127.0.0.1`, `::1`).
 */
internal fun String.isLoopbackHostname(): Boolean =
    equals("localhost", ignoreCase = true) ||
        this == "127.0.0.1" ||
        this == "::1"

/**
 * Drops every answer that is a DNS-sinkhole address (see [isDnsSinkhole]),
 * preserving order.
 */
internal fun List<InetAddress>.routableAnswers(): List<InetAddress> =
    filterNot { it.isDnsSinkhole() }

/**
 * Resolver answers to actually use, hostname-aware.
 *
 *  - Loopback names ([isLoopbackHostname]) keep their loopback answers but
 *    lose the unspecified address and anything in `0.0.0.0/8`.
 *  - Other names get nothing back when every IPv4 answer is a sinkhole;
 *    otherwise the [routableAnswers] are returned.
 */
internal fun List<InetAddress>.usableAnswers(
    hostname: String = "",
): List<InetAddress> {
    if (hostname.isLoopbackHostname()) {
        return filterNot { address ->
            address.isAnyLocalAddress ||
                (address is Inet4Address && address.address.size == 4 &&
                    (address.address[0].toInt() and 0xFF) == 0)
        }
    }
    // Only IPv4 answers decide the all-sinkhole case; a list with no IPv4 answers, including an
    // empty one, falls through to routableAnswers.
    val v4 = filterIsInstance<Inet4Address>()
    // If any IPv4 answer is real, sinkhole entries are dropped individually instead of rejecting
    // the whole list.
    if (v4.isNotEmpty() && v4.all { it.isDnsSinkhole() }) return emptyList()
    return routableAnswers()
}
