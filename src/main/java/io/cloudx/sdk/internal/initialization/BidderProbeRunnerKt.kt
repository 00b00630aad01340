@file:JvmName("BidderProbeRunnerKt")

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config

/** Collect hosts for bidders that have probe data. */
internal fun Config.bidderProbeHosts(): Map<AdNetwork, List<String>> =
    bidders.mapNotNull { (adNetwork, bidder) ->
        bidder.probeHosts?.let { adNetwork to it }
    }.toMap()
