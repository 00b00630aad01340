package io.cloudx.sdk

/**
 * Represents an AdMob mediation network bid. The [adUnitId] and [networkName] identify the
 * AdMob entry, while [manualRevenuePerImpressionUSD] carries the revenue per impression in USD,
 * if given.
 */
class AdMobBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.ADMOB,
    extras = extras
)
