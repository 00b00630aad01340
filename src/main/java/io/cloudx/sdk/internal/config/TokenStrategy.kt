/*
 * Two token strategies, one for each `StrategyResolution` value.
 */
package io.cloudx.sdk.internal.config

internal enum class TokenStrategy { ON_INIT_START, AFTER_INIT }
