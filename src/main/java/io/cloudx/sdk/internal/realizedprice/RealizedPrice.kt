package io.cloudx.sdk.internal.realizedprice

/** The SDK-observed realized (post-impression) banner CPM for an ad unit. */
internal data class RealizedPrice(
    /** Realized CPM (revenue × 1000); always > 0 when read from a store. */
    val cpm: Double,
    /** The precision label of the source event, or `"undefined"`. */
    val precision: String,
)
