/*
 * Groups the mediator initializers and per-format ad factories, each map keyed by mediator name,
 * which wrapper creation looks up by an attempt's mediator name.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * The ad view and native factory maps default to empty, so callers may leave them out.
 */
internal class MediatorFactories(
    val initializers: Map<String, CloudXMediatorInitializer>,
    val appOpens: Map<String, CloudXAppOpenMediatorFactory>,
    val interstitials: Map<String, CloudXInterstitialMediatorFactory>,
    val rewardedAds: Map<String, CloudXRewardedMediatorFactory>,
    val adViews: Map<String, CloudXAdViewMediatorFactory> = emptyMap(),
    val nativeAds: Map<String, CloudXNativeAdMediatorFactory> = emptyMap(),
) {
    companion object {
        /**
         * Holds no mediator of any kind, so every factory lookup misses.
         */
        fun empty(): MediatorFactories =
            MediatorFactories(emptyMap(), emptyMap(), emptyMap(), emptyMap())
    }
}
