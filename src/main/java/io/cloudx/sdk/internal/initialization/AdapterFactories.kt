package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAppOpenFallbackUnsupported
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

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
