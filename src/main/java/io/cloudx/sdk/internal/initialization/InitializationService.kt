package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.httpclient.BidderDnsProber
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.mediator.MediatorInitializerService
import io.cloudx.sdk.internal.toBidRequestString

/**
 * Runs the init-time jobs: adapter init ([adapterJob]), mediator init ([mediatorJob]) and the
 * bidder reachability probe ([probeBidders]).
 */
internal class InitializationService(
    val adapterService: AdapterInitializerService = AdapterInitializerService(),
    val mediatorInitializerService: MediatorInitializerService = MediatorInitializerService(),
) {
    /** Probes each bidder's hosts and publishes the reachability to [bidderReachabilityStore]. */
    suspend fun runProbe(
        bidderReachabilityStore: BidderReachabilityStore,
        bidderProbeHosts: Map<AdNetwork, List<String>>,
    ) {
        BidderDnsProber(store = bidderReachabilityStore).probe(bidderProbeHosts)
    }
}

/**
 * True only when the AppLovin waterfall bidder is present and some mediator name matches
 * AppLovin's bid-request string, ignoring case and surrounding whitespace; an empty mediator list
 * gives false.
 */
internal fun shouldExcludeAppLovinWaterfall(
    bidderNetworks: Set<AdNetwork>,
    mediatorNames: Iterable<String>
): Boolean =
    AdNetwork.AppLovinWaterfall in bidderNetworks &&
        mediatorNames.any {
            it
                .trim()
                .equals(
                    AdNetwork.AppLovin.toBidRequestString(),
                    ignoreCase = true
                )
        }
