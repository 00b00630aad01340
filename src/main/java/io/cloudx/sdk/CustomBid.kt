package io.cloudx.sdk

/**
 * Bid from a custom platform.
 *
 * [revenuePerImpressionUSD] is in US dollars.
 */
public class CustomBid(
    platformName: String,
    public val networkName: String,
    public val revenuePerImpressionUSD: Double,
    public val precision: CloudXArbiterPrecision,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CUSTOM,
    platformName = platformName,
    extras = extras,
)
