/*
 * Picks the highest locally priced arbiter bid. Each bid is converted to a USD revenue per
 * impression. Bids without a readable price, and prices that are non-finite or negative, are
 * skipped. Because the comparison is strict, ties keep the earlier bid.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore

/**
 * The bid with the highest price that can be read locally, or null when none can be priced.
 *
 * LevelPlay, PubMatic, custom and own-auction bids carry their price; AdMob and GAM bids only
 * with a manual price or a realized price stored for their ad unit. Prices are compared per
 * impression in USD (CPMs are divided by 1000); on a tie the earlier bid wins.
 */
internal fun highestPlaintextBid(
    bids: List<CloudXArbiterBid>,
    realizedPriceStore: RealizedPriceStore? = null,
): CloudXArbiterBid? {
    var best: CloudXArbiterBid? = null
    var bestPrice = Double.NEGATIVE_INFINITY
    for (bid in bids) {
        // Bids that cannot be priced locally are skipped and can never win.
        val price = bid.plaintextRevenuePerImpression(realizedPriceStore) ?: continue
        // NaN, infinities and negative prices are skipped, so e.g. [-1.0, NaN] yields null.
        if (!price.isFinite() || price < 0.0) continue
        // Strictly greater, so of [0.002, 0.002] the first bid wins.
        if (price > bestPrice) {
            best = bid
            bestPrice = price
        }
    }
    return best
}

/** Receiver form of [highestPlaintextBid]. */
@JvmName("highestPlaintextBidOf")
internal fun List<CloudXArbiterBid>.highestPlaintextBid(
    realizedPriceStore: RealizedPriceStore?,
): CloudXArbiterBid? = highestPlaintextBid(this, realizedPriceStore)

/**
 * PubMatic and stored AdMob or GAM values are CPMs; a CPM of 2.5 becomes 0.0025 per impression. A
 * manual price takes precedence over the stored realized one.
 */
private fun CloudXArbiterBid.plaintextRevenuePerImpression(store: RealizedPriceStore?): Double? =
    when (this) {
        is CXArbiterBid -> revenue
        is LevelPlayBid -> revenue
        is PubMaticBid -> price / CPM_IMPRESSIONS
        is CustomBid -> revenuePerImpressionUSD
        is AdMobBid -> manualRevenuePerImpressionUSD ?: store?.get(adUnitId)?.cpm?.div(CPM_IMPRESSIONS)
        is GamBid -> manualRevenuePerImpressionUSD ?: store?.get(adUnitId)?.cpm?.div(CPM_IMPRESSIONS)
        else -> null
    }

/**
 * Impressions per CPM unit.
 */
private const val CPM_IMPRESSIONS = 1000.0
