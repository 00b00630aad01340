/*
 * Resolves and initializes the bidder adapters listed in the AppLovin config through the adapter
 * service, and hooks two callbacks into that run. When factories are created, setBidTokenWiring
 * stores their bid request extras providers on the shared BidTokenWiringSeam, along with a
 * collector built over the same providers; bidTokenCollect later reads both. When an adapter's
 * init is triggered, the network is forwarded to the prefetcher. Most parameters pass through
 * unchanged to the service or to buildBidTokenCollector.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * The result is whatever resolveAndInitialize returns; the wiring and prefetch callbacks change
 * only the seam and the prefetcher, not this result.
 */
internal suspend fun InitializationService.adapterJob(
    appContext: Context,
    appLovinConfig: AppLovinInitializationConfig,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    adapterReadiness: AdapterReadinessRegistry,
    testModeEnabled: Boolean,
    bidTokenSeam: BidTokenWiringSeam,
    config: Config,
    bidTokenStore: BidTokenStore,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
    tokenRefiller: BidTokenRefiller,
    extrasTimeoutMsFor: (AdNetwork) -> Long,
    sessionTokenTarget: Pair<String, CloudXAdFormat>,
    bidTokenPrefetcher: BidTokenPrefetcher,
): CXResult<AdapterFactories> = adapterService.resolveAndInitialize(
    appContext = appContext,
    adapterConfigProviders = appLovinConfig.bidders,
    metricsTelemetryTracker = metricsTelemetryTracker,
    eventTelemetryTracker = eventTelemetryTracker,
    adapterReadiness = adapterReadiness,
    testModeEnabled = testModeEnabled,
    // Wire the bid token providers and collector once the adapter factories exist.
    onFactoriesCreated = { factories ->
        setBidTokenWiring(
            bidTokenSeam,
            config,
            appContext,
            adapterReadiness,
            metricsTelemetryTracker,
            bidTokenStore,
            bidTokenCoalescer,
            tokenRefiller,
            extrasTimeoutMsFor,
            sessionTokenTarget,
            factories
        )
    },
    onAdapterInitTriggered = { network -> notifyPrefetcher(bidTokenPrefetcher, network) },
)

/**
 * Providers and collector input both come from the one factories value, so the seam's provider map
 * and the collector's providers are the same set.
 */
private fun setBidTokenWiring(
    bidTokenSeam: BidTokenWiringSeam,
    config: Config,
    appContext: Context,
    adapterReadiness: AdapterReadinessRegistry,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    bidTokenStore: BidTokenStore,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
    tokenRefiller: BidTokenRefiller,
    extrasTimeoutMsFor: (AdNetwork) -> Long,
    sessionTokenTarget: Pair<String, CloudXAdFormat>,
    factories: AdapterFactories,
) {
    // The map is keyed by AdNetwork; bidTokenCollect fails with ADAPTER_NOT_INITIALIZED for any
    // network missing from it.
    bidTokenSeam.providers = factories.adapterBidRequestExtrasProviders
    // The collector is assigned after the providers; bidTokenCollect needs both to be non-null
    // before it will collect.
    bidTokenSeam.collector = buildBidTokenCollector(
        config = config,
        appContext = appContext,
        adapterReadiness = adapterReadiness,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenStore = bidTokenStore,
        bidTokenCoalescer = bidTokenCoalescer,
        tokenRefiller = tokenRefiller,
        extrasTimeoutMsFor = extrasTimeoutMsFor,
        sessionTokenTarget = sessionTokenTarget,
        providers = factories.adapterBidRequestExtrasProviders,
    )
}

private fun notifyPrefetcher(bidTokenPrefetcher: BidTokenPrefetcher, network: AdNetwork) {
    bidTokenPrefetcher.onInitTriggered(network)
}
