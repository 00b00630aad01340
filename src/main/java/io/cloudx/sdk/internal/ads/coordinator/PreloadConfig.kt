package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config

/**
 * Preload switches and tuning. The fill TTL is passed in already resolved
 * ([fillTtlMs]).
 */
internal data class PreloadConfig(
    val globalEnabled: Boolean,
    val adUnitEnabled: Boolean,
    val commitRateFloorPct: Int,
    val cacheEnabled: Boolean,
    val fillTtlMs: Long,
    /** Evaluated on each call; true when publisher extras are present. */
    val hasPublisherTargeting: () -> Boolean = { false },
) {
    // Builds the config from global cache settings plus the ad unit's own preload switch.
    companion object {
        /**
         * The extras provider is captured, not read, so hasPublisherTargeting reflects extras at
         * each call rather than at build time.
         */
        fun from(
            adCacheConfig: Config.AdCacheConfig,
            adUnit: Config.AdUnit,
            cacheEnabled: Boolean,
            fillTtlMs: Long,
            publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        ): PreloadConfig = PreloadConfig(
            globalEnabled = adCacheConfig.preloadEnabled,
            adUnitEnabled = adUnit.preloadEnabled,
            commitRateFloorPct = adCacheConfig.preloadCommitRateFloorPct,
            cacheEnabled = cacheEnabled,
            fillTtlMs = fillTtlMs,
            hasPublisherTargeting = { publisherExtrasProvider().isNotEmpty() },
        )
    }
}
