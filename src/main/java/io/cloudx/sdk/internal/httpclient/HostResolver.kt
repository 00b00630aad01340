/*
 * Single-method resolver shape shared by the system, upstream and quarantined lookups.
 */
package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

/** Resolves a host name to its addresses; throws when it cannot. */
internal fun interface HostResolver {
    fun resolve(hostname: String): List<InetAddress>
}
