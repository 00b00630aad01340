package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenFallbackUnsupported
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory

/**
 * Adapter factories keyed by network, as resolved from the adapters bundled with the app, plus the
 * SDK's own renderer factories. [compatibility] holds the compatibility verdict of each network
 * whose metadata was checked.
 */
internal class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory>,
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory>,
    val renderer: CloudXRendererFactorySet,
    val compatibility: Map<AdNetwork, AdapterCompatibility> = emptyMap(),
)

/**
 * The SDK's built-in renderer factories, used for bids won by the CloudX network.
 */
internal class CloudXRendererFactorySet(
    val banner: CloudXRendererAdViewFactory,
    val interstitial: CloudXRendererInterstitialFactory,
    val rewarded: CloudXRendererRewardedFactory,
)

/**
 * Whether [network] supports app-open ads.
 *
 * True when a distinct app-open factory is registered in [appOpens];
 * otherwise falls back to the interstitial factory unless it explicitly opts out of AppOpen fallback
 * ([CloudXAppOpenFallbackUnsupported]).
 */
internal fun AdapterFactories.supportsAppOpen(network: AdNetwork): Boolean =
    network in appOpens ||
        interstitials[network]?.let { factory: CloudXInterstitialAdapterFactory -> factory !is CloudXAppOpenFallbackUnsupported } == true
