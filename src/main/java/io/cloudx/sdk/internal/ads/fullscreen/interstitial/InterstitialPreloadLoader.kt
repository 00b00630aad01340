package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult

// region INTERSTITIAL PRELOAD LOADER
// Loads an interstitial ad, producing a [FillEntry.Loaded].
// Does NOT install wrapper registration, verifier hooks, or emit events.
// A load without telemetry or auction context counts as a failed preload.
internal class InterstitialPreloadLoader(
    private val factory: InterstitialManagerFactory,
    private val adUnit: Config.AdUnit.Interstitial,
    private val adType: AdType,
    private val preloadConfig: PreloadConfig,
) : PreloadLoader {

    override suspend fun load(): PreloadOutcome {

        // The supplier always returns an empty map, so this auction gets no extra parameters.
        val auctionCoordinator =
            factory.buildAuctionCoordinator(adUnit, adType) { emptyMap() }
        val adLoader = factory.buildAdLoader(adUnit, adType, auctionCoordinator)
        // The failure's error detail is dropped; callers only see Failed.
        return when (val result = adLoader.load()) {
            is CXResult.Success -> {
                val fillWrapper = result.value.wrapper
                // A successful load without telemetry is still Failed; the loaded wrapper is
                // dropped without being used.
                when (val tel = result.value.telemetry) {
                    null -> PreloadOutcome.Failed
                    else -> {
                        val auctionInfo = tel.auction
                        // Auction info is required because it also supplies the fill id.
                        if (auctionInfo == null) PreloadOutcome.Failed
                        else {
                            // The fill id reuses the auction id, and elapsed-realtime loading time
                            // with fillTtlMs sets its expiry.
                            val fillEntry = FillEntry.Loaded(
                                wrapper = fillWrapper,
                                auctionContext = auctionInfo,
                                auctionPayload = tel.auctionPayload,
                                bidPayload = fillWrapper.bidPayload,
                                auctionId = auctionInfo.auctionId,
                                createdAt = factory.timeProvider.elapsedRealtime(),
                                ttlMs = preloadConfig.fillTtlMs,
                                originatingActivity = null,
                                source = "preload",
                            )
                            PreloadOutcome.Loaded(fillEntry)
                        }
                    }
                }
            }

            is CXResult.Failure -> PreloadOutcome.Failed
        }
    }
}
// endregion
