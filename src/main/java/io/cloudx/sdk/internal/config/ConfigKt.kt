package io.cloudx.sdk.internal.config

/**
 * Returns true iff the arbiter path is effectively active for [adUnit]. Both the per-ad-unit flag
 * AND a present arbiter endpoint URL are required.
 */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

/**
 * Resolve the effective per-ad-unit concurrent-load cap. Precedence:
 *   1. [Config.AdUnit.maxConcurrentLoads] (per-unit override, > 0)
 *   2. `deviceConfig.maxConcurrentLoadsPerAdUnit` (instance default, > 0)
 *   3. [DEFAULT_MAX_CONCURRENT_LOADS] (compile-time fallback)
 *
 * Always returns > 0.
 */
internal fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int =
    adUnit.maxConcurrentLoads.takeIf { it > 0 }
        ?: deviceConfig.maxConcurrentLoadsPerAdUnit.takeIf { it > 0 }
        ?: DEFAULT_MAX_CONCURRENT_LOADS

/**
 * Returns true iff post-bid is effectively active for [adUnit]. Both the per-ad-unit flag AND a
 * present SDK ad-revenue endpoint URL are required.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

/**
 * Default token age window, in ms.
 */
internal const val DEFAULT_TOKEN_MAX_AGE_MS: Long = 5L * 60L * 1000L  // 5 minutes

/**
 * Default for the token prefetch gate.
 */
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED: Boolean = false

/**
 * Default for the token refill gate.
 */
internal const val DEFAULT_TOKEN_REFILL_ENABLED: Boolean = false

/**
 * Default token strategy.
 */
internal val DEFAULT_TOKEN_STRATEGY: TokenStrategy = TokenStrategy.AFTER_INIT

/**
 * Default bid request extras timeout, in ms.
 */
internal const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS: Long = 1_000L

/**
 * Compile-time fallback for per-ad-unit concurrent-load cap when neither [Config.AdUnit.maxConcurrentLoads]
 * nor `deviceConfig.maxConcurrentLoadsPerAdUnit` is set. Resolution order: per-unit → instance → this.
 */
internal const val DEFAULT_MAX_CONCURRENT_LOADS: Int = 2

/**
 * Default timeout for fullscreen show confirmation, in ms.
 */
internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS: Int = 30_000
