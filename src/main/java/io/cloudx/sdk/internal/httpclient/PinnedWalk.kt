package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

/**
 * Addresses found for a pinned walk, with the id of the provider they came from.
 */
internal class PinnedWalk(
    val addresses: List<InetAddress>,
    val providerId: String?,
)
