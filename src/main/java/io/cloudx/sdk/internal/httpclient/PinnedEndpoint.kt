package io.cloudx.sdk.internal.httpclient

import okhttp3.HttpUrl

/**
 * An `https` endpoint addressed by raw IPv4 octets (no hostname), with its
 * request path and the id of the provider it belongs to.
 */
internal class PinnedEndpoint(
    octets: ByteArray,
    val path: String,
    val providerId: String,
) {
    /**
     * The array is copied, so later changes to the caller's array never alter this endpoint's
     * address.
     */
    private val octets: ByteArray = octets.copyOf()
    fun url(): HttpUrl {
        // Bytes are signed, so masking with 0xFF turns -64 into 192 and yields a dotted literal
        // such as 192.168.0.1.
        val literal = octets.joinToString(".") { (it.toInt() and 0xFF).toString() }
        return HttpUrl.Builder().scheme("https").host(literal).encodedPath(path).build()
    }
}
