package io.cloudx.sdk

/**
 * GAM (Google Ad Manager) bid.
 * [manualRevenuePerImpressionUSD] is an optional revenue per impression in US dollars.
 */
public class GamBid(
    public val adUnitId: String,
    public val networkName: String,
    public val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.GAM, extras = extras)
