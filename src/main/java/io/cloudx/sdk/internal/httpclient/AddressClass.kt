package io.cloudx.sdk.internal.httpclient

/**
 * The class of a resolved address, reported as [wireValue].
 *
 * [LOOPBACK] and [UNSPECIFIED] share the lowest rank when [BidderReachability] picks the dominant
 * class of an answer, [PRIVATE] comes next, and [PUBLIC] is what an answer with no non-public
 * address reports.
 */
internal enum class AddressClass(val wireValue: String) {
    /**
     * Declaration order is not the ranking; BidderReachability ranks classes itself, so reordering
     * these entries does not change which class an answer reports.
     */
    PUBLIC("public"),
    /** Loopback ([InetAddress.isLoopbackAddress]: `127.0.0.0/8` and `::1`). */
    LOOPBACK("loopback"),

    /** The unspecified address (`0.0.0.0`, `::`) or another IPv4 address in `0.0.0.0/8`, such as `0.1.2.3`. */
    UNSPECIFIED("unspecified"),

    /** Site-local (RFC 1918 for IPv4) or link-local addresses. */
    PRIVATE("private"),
}
