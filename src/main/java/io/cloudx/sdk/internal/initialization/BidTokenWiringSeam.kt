/*
 * Publishes the bid-token extras providers and the collector built from them for later readers.
 * Both fields start empty (an empty map and null) and are volatile, so a write on one thread
 * becomes visible to readers on other threads without locking.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector

/**
 * Hand-off point for bid-token collection: empty until the adapter factories are resolved, then
 * [AdapterJob] publishes the extras providers and a collector built from them.
 */
internal class BidTokenWiringSeam {
    @Volatile
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()

    @Volatile
    var collector: AdapterBidRequestExtrasCollector? = null
}
