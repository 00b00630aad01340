package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Builds the auction-time bid-token collector over the adapters' extras providers: tokens come
 * from [bidTokenStore] when fresh, else from [bidTokenCoalescer] within each network's timeout.
 */
internal fun buildBidTokenCollector(
    config: Config,
    appContext: Context,
    adapterReadiness: AdapterReadinessRegistry,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    bidTokenStore: BidTokenStore,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
    tokenRefiller: BidTokenRefiller,
    extrasTimeoutMsFor: (AdNetwork) -> Long,
    sessionTokenTarget: Pair<String, CloudXAdFormat>,
    providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
): AdapterBidRequestExtrasCollector = AdapterBidRequestExtrasCollector(
    appContext = appContext,
    providers = providers,
    bidders = config.bidders.keys,
    adapterReadiness = adapterReadiness,
    metricsTelemetryTracker = metricsTelemetryTracker,
    bidTokenStore = bidTokenStore,
    bidTokenCoalescer = bidTokenCoalescer,
    tokenRefiller = tokenRefiller,
    extrasTimeoutMsFor = extrasTimeoutMsFor,
    sessionTokenTarget = sessionTokenTarget,
)
