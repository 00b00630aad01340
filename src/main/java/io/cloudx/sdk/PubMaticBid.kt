package io.cloudx.sdk

/**
 * PubMatic bid.
 *
 * [price] is the bid price; [partnerName] is the partner name, if any.
 */
public class PubMaticBid(
    public val price: Double,
    public val partnerName: String?,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.PUBMATIC, extras = extras)
