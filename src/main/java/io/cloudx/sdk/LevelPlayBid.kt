package io.cloudx.sdk

/**
 * LevelPlay bid.
 */
public class LevelPlayBid(
    public val networkName: String,
    public val revenue: Double,
    public val precision: String,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.LEVELPLAY, extras = extras)
