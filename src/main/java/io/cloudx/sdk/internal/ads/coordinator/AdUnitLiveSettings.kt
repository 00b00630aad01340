package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.config.toAdType
import java.util.concurrent.atomic.AtomicReference

/**
 * Live-reading serving settings for one ad unit, resolved from the current config at every read,
 * so their effect follows [ConfigStore.current] swaps rather than constructor-time capture.
 *
 * The last-read entry is kept and replaced by a same-adType entry from a newer config; a missing
 * entry or one whose adType changed leaves the last-read entry in use.
 */
internal data class AdUnitLiveSettings(
    val cacheEnabled: Boolean,
    val maxConcurrentLoads: Int,
    val preloadConfig: PreloadConfig,
    val showConfirmationTimeoutMs: Long,
) {
    companion object {
        /** Settings with fixed values except the live cache decision. */
        fun fixed(
            cacheEnabledProvider: () -> Boolean,
            maxConcurrentLoads: Int,
            preloadConfig: PreloadConfig,
            showConfirmationTimeoutMs: Long,
        ): () -> AdUnitLiveSettings = {
            AdUnitLiveSettings(cacheEnabledProvider(), maxConcurrentLoads, preloadConfig, showConfirmationTimeoutMs)
        }

        /** Live read of the cache decision. */
        fun cacheGate(reader: () -> AdUnitLiveSettings): () -> Boolean =
            { reader().cacheEnabled }

        /**
         * When [cacheBlockedByLoadPlan] is set, an explicit loadPlan disables the cache.
         */
        fun reader(
            configStore: ConfigStore,
            adUnit: Config.AdUnit,
            preloadAllowed: Boolean,
            cacheBlockedByLoadPlan: Boolean = false,
            publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        ): () -> AdUnitLiveSettings {
            // Shared by every call of the returned reader, so a fallback keeps the newest accepted
            // entry, not the constructor's.
            val lastRead = AtomicReference(adUnit)
            return {
                val config = configStore.current.config
                val current = config.adUnits[adUnit.id]
                    ?.takeIf { it.toAdType() == adUnit.toAdType() }
                    ?.also { lastRead.set(it) }
                    ?: lastRead.get()
                // The cache needs the global switch and the unit switch; with
                // cacheBlockedByLoadPlan, any loadPlan also turns it off.
                val cacheEnabled = config.adCacheConfig.enabled && current.adCacheEnabled &&
                        !(cacheBlockedByLoadPlan && current.loadPlan != null)
                val fillTtlMs = resolveFillTtl(
                    current.cacheTtlMs, Long.MAX_VALUE, DEFAULT_BID_TTL.inWholeMilliseconds,
                )
                AdUnitLiveSettings(
                    cacheEnabled = cacheEnabled,
                    maxConcurrentLoads = config.resolveMaxConcurrentLoads(current),
                    preloadConfig = if (preloadAllowed)
                        PreloadConfig.from(config.adCacheConfig, current, cacheEnabled, fillTtlMs, publisherExtrasProvider)
                    else
                        PreloadConfig(false, false, config.adCacheConfig.preloadCommitRateFloorPct, cacheEnabled, fillTtlMs),
                    showConfirmationTimeoutMs = current.showConfirmationTimeoutMs(),
                )
            }
        }

        /**
         * Ad units without a show-confirmation setting use 30 seconds.
         */
        private fun Config.AdUnit.showConfirmationTimeoutMs(): Long =
            when (this) {
                is Config.AdUnit.Interstitial -> showConfirmationTimeoutMillis.toLong()
                is Config.AdUnit.Rewarded -> showConfirmationTimeoutMillis.toLong()
                is Config.AdUnit.AppOpen -> showConfirmationTimeoutMillis.toLong()
                else -> 30_000L
            }
    }
}
