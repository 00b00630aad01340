package io.cloudx.sdk.internal.realizedprice

/**
 * Persists the SDK-observed **realized** (post-impression) banner CPM per ad unit id,
 * together with its precision label.
 */
internal interface RealizedPriceStore {

    /** Stores [cpm] (realized banner CPM) and its [precision] for [adUnitId]. */
    fun store(adUnitId: String, cpm: Double, precision: String?)

    /** The most recent realized price for [adUnitId], or null when none has been observed or it is invalid. */
    fun get(adUnitId: String): RealizedPrice?

    /** Every stored realized price — ad-unit id → [RealizedPrice]. */
    fun entries(): Map<String, RealizedPrice>
}
