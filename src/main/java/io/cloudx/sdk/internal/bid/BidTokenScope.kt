package io.cloudx.sdk.internal.bid

/**
 * Per-network rule for the token's scope.
 *
 * **Scope**: what the token is bound to, its validity boundary:
 * - [SESSION]: one token for the whole SDK session, good for any ad format and placement.
 * - [FORMAT]: per ad format, valid for any placement in that format.
 * - [PLACEMENT]: per placement, treated as good only for that same ad unit id.
 *
 * **TTL**: how long a token stays usable after it is collected (see [BidTokenStore]).
 */
internal enum class BidTokenScope {
    /**
     * SESSION keys on the network alone, so every ad unit and format shares one stored token.
     */
    SESSION,
    FORMAT,
    /**
     * PLACEMENT keys on the ad unit id, so a token stored for one unit is a miss for any other
     * unit.
     */
    PLACEMENT;

    /** Whether the token is bound to a single ad unit id. */
    val isPlacementScoped: Boolean get() = this == PLACEMENT

    /** Whether the token is bound to the placement's ad format. */
    val isFormatScoped: Boolean get() = this == FORMAT
}
