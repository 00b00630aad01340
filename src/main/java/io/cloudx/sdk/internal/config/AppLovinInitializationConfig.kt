/*
 * Carries the outcome of resolving AppLovin auction versus load-plan use: the bidders and
 * mediators to set up, plus two flags.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork

internal data class AppLovinInitializationConfig(
    val bidders: Map<AdNetwork, Config.Bidder>,
    val mediators: List<Config.Mediator>,
    val hasAppLovinModeConflict: Boolean,
    val suppressedUnreferencedOrchestratorMediator: Boolean,
)
