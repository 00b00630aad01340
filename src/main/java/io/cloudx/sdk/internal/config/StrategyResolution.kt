package io.cloudx.sdk.internal.config

/**
 * Explicitly configured resolutions, each mapped to its runtime [TokenStrategy].
 */
internal enum class StrategyResolution(val strategy: TokenStrategy) {
    EXPLICIT_ON_INIT_START(TokenStrategy.ON_INIT_START),
    EXPLICIT_AFTER_INIT(TokenStrategy.AFTER_INIT),
}
