package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.BidderProbeRunner
import io.cloudx.sdk.internal.initialization.bidderProbeHosts

/**
 * Pushes the bidder probe hosts of each applied config to [runner].
 */
internal class BidderProbeRewire(private val runner: BidderProbeRunner) : ConfigRewire {

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        // Hosts are recomputed from the current config on every apply, even when they did not
        // change, so the runner always holds the latest list.
        runner.update(current.config.bidderProbeHosts())
    }
}
