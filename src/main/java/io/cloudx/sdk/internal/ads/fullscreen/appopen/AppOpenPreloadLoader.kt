package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult

/**
 * The [PreloadLoader] for App Open units.
 *
 * Each [load] builds a fresh auction coordinator and ad loader for [adUnit] through the
 * [factory] and turns the loaded ad into a preloaded [FillEntry.Loaded].
 */
internal class AppOpenPreloadLoader(
	private val factory: AppOpenManagerFactory,
	private val adUnit: Config.AdUnit.AppOpen,
	private val adType: AdType,
	private val preloadConfig: PreloadConfig,
) : PreloadLoader {
	/**
	 * Never throws on a failed load: a failed result, or a success without auction telemetry, both
	 * map to PreloadOutcome.Failed.
	 */
	override suspend fun load(): PreloadOutcome {
		// A preloaded unit has no parent, so the exclusion reader always returns an empty map.
		val coordinator = factory.buildAuctionCoordinator(
			adUnit = adUnit,
			adType = adType,
			pubBidRequestExtrasProvider = { emptyMap() }
		)
		val loader = factory.buildAdLoader(adUnit, adType, coordinator)

		return when (val result = loader.load()) {
			is CXResult.Success -> {
				val loaded = result.value

				// Extract auction context from loaded ad
				val auctionContext = loaded.telemetry?.auction
					?: return PreloadOutcome.Failed

				val wrapper = loaded.wrapper

				// The TTL starts at elapsedRealtime, so wall-clock changes don't affect expiry;
				// originatingActivity stays null and the source is tagged "preload".
				PreloadOutcome.Loaded(
					FillEntry.Loaded(
						wrapper = wrapper,
						auctionContext = auctionContext,
						auctionPayload = loaded.telemetry.auctionPayload,
						bidPayload = wrapper.bidPayload,
						auctionId = auctionContext.auctionId,
						createdAt = factory.timeProvider.elapsedRealtime(),
						ttlMs = preloadConfig.fillTtlMs,
						originatingActivity = null,
						source = "preload"
					)
				)
			}
			is CXResult.Failure -> PreloadOutcome.Failed
		}
	}
}
