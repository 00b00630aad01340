package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher

/**
 * Pushes the config's connector-disabled bidders, plus bidders that dropped out of the config,
 * to [AdRevenueDispatcher]'s connector denylist whenever that set changes.
 */
internal class AdRevenueGateRewire(
    private val setDisabled: (Set<AdNetwork>) -> Unit = AdRevenueDispatcher::setConnectorDisabledBidders,
) : ConfigRewire {

    /** Every bidder present in any applied snapshot; those missing from a snapshot count as disabled. */
    private val seen = mutableSetOf<AdNetwork>()

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        val denied = synchronized(seen) {
            // The previous denylist is rebuilt from the same seen set, so bidders absent from both
            // snapshots stay denied and do not count as a change.
            val previousDenied = previous.config.connectorDisabledBidders() + (seen - previous.config.bidders.keys)
            seen += previous.config.bidders.keys
            seen += current.config.bidders.keys
            val nextDenied = current.config.connectorDisabledBidders() + (seen - current.config.bidders.keys)
            // Skips the push when the denied set is unchanged, so the dispatcher is only called on
            // a real difference.
            if (nextDenied == previousDenied) return
            nextDenied
        }
        // Called outside the lock so the callback never runs while seen is held.
        setDisabled(denied)
    }
}
