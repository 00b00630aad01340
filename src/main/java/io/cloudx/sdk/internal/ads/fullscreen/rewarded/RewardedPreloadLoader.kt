/*
 * Each load call gets a new auction coordinator and ad loader from the factory, runs one load and
 * maps the result to a PreloadOutcome. A successful load is turned into a FillEntry whose age and
 * expiry come from the factory's clock and the preload config.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult

/**
 * [PreloadLoader] for rewarded — runs an auction for the rewarded ad unit without
 * subscribing to wrapper events, and hands the loaded wrapper back as a preload fill entry.
 * A load without auction telemetry counts as failed.
 */
internal class RewardedPreloadLoader(
    private val factory: RewardedManagerFactory,
    private val adUnit: Config.AdUnit.Rewarded,
    private val adType: AdType,
    private val preloadConfig: PreloadConfig,
) : PreloadLoader {
    override suspend fun load(): PreloadOutcome {
        // The coordinator is built anew on every call, not held as a field, so each preload
        // attempt starts its own auction.
        val auctionCoordinator = factory.buildAuctionCoordinator(adUnit, adType) { emptyMap() }
        val adLoader = factory.buildAdLoader(adUnit, adType, auctionCoordinator)
        return when (val result = adLoader.load()) {
            is CXResult.Success -> {
                // Both telemetry fields must be present; if either is null, the loaded wrapper is
                // dropped and the outcome is Failed.
                val adInfo = result.value.telemetry?.auction ?: return PreloadOutcome.Failed
                val auctionPayload = result.value.telemetry?.auctionPayload ?: return PreloadOutcome.Failed
                // The bid payload comes from the wrapper itself, not from the telemetry.
                val bidPayload = result.value.wrapper.bidPayload
                // createdAt is read from elapsedRealtime so the entry can be aged against ttlMs on
                // that clock. No originating activity is recorded, and the source marks the entry
                // as a preload fill.
                PreloadOutcome.Loaded(
                    FillEntry.Loaded(
                        wrapper = result.value.wrapper,
                        auctionContext = adInfo,
                        auctionPayload = auctionPayload,
                        bidPayload = bidPayload,
                        auctionId = adInfo.auctionId,
                        createdAt = factory.timeProvider.elapsedRealtime(),
                        ttlMs = preloadConfig.fillTtlMs,
                        originatingActivity = null,
                        source = "preload",
                    ),
                )
            }

            is CXResult.Failure -> PreloadOutcome.Failed
        }
    }
}
