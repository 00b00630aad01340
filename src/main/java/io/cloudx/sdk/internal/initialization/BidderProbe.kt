/*
 * Runs the bidder reachability probe by forwarding the store and the per-network host lists
 * straight to runProbe.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore

internal suspend fun InitializationService.probeBidders(
    bidderReachabilityStore: BidderReachabilityStore,
    bidderProbeHosts: Map<AdNetwork, List<String>>,
) = runProbe(
    bidderReachabilityStore = bidderReachabilityStore,
    bidderProbeHosts = bidderProbeHosts,
)
