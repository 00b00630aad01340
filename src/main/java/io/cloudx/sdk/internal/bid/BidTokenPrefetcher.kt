package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Drives bid-token warming. It launches collection through the coalescer, and it asks nothing
 * when the prefetch is off.
 *
 * It chooses the trigger from the network's strategy:
 * - [TokenStrategy.ON_INIT_START] fires on init trigger.
 * - [TokenStrategy.AFTER_INIT] fires when the adapter is ready. It is only asked when there is no
 *   fresh token yet.
 *
 * When no background target is known, the launch is skipped.
 *
 * [strategyFor] and [backgroundTarget] carry the config lookup in, so this stays a plain class with
 * no config dependency.
 */
internal class BidTokenPrefetcher(
    private val coalescer: BidTokenCollectionCoalescer,
    private val prefetchEnabled: Boolean,
    private val strategyFor: (AdNetwork) -> TokenStrategy,
    private val backgroundTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>?,
    // Whether a fresh token for this network, ad unit and format is already stored.
    // Default never blocks.
    private val hasFreshToken: (AdNetwork, adUnitId: String, CloudXAdFormat) -> Boolean = { _, _, _ -> false },
) {
    private val logger = CXLogger.forComponent("BidTokenPrefetcher")

    /**
     * Fires on init trigger: start collection right away for an [TokenStrategy.ON_INIT_START]
     * network. [TokenStrategy.AFTER_INIT] networks wait for [onAdapterReady] instead.
     * Does nothing when the prefetch is off.
     */
    fun onInitTriggered(network: AdNetwork) {
        // The switch is checked before any config lookup, so a disabled prefetch never calls
        // strategyFor or backgroundTarget.
        if (!prefetchEnabled) {
            logger.i("Token prefetch is disabled, no token collection at init for $network")
            return
        }
        // Only ON_INIT_START networks launch here, so each strategy fires from exactly one of the
        // two hooks and a network is never warmed twice by this class.
        if (strategyFor(network) != TokenStrategy.ON_INIT_START) {
            // AFTER_INIT networks fire from onAdapterReady.
            logger.i("$network is afterInit, no token collection at init")
            return
        }
        // Nothing to collect for without a background target.
        val (adUnitId, adFormat) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping init warm")
            return
        }
        // The coalescer is the only launch path, so concurrent prefetch and refill requests for
        // the same target can be merged there.
        coalescer.launch(network, adFormat, adUnitId, LaunchOrigin.PREFETCH)
    }

    /**
     * Fires on adapter ready: start collection for an [TokenStrategy.AFTER_INIT] network. Skipped
     * when a fresh token is already stored, and when no background target is known. Does nothing for
     * an [TokenStrategy.ON_INIT_START] network, which already fired at init.
     * Does nothing when the prefetch is off.
     */
    fun onAdapterReady(network: AdNetwork) {
        if (!prefetchEnabled) {
            logger.i("Token prefetch is disabled, no token collection at ready for $network")
            return
        }
        // An ON_INIT_START network already launched in onInitTriggered, so launching again at
        // ready would duplicate that collection.
        if (strategyFor(network) != TokenStrategy.AFTER_INIT) {
            // Only AFTER_INIT networks fire right here. ON_INIT_START networks already fired
            // at init time.
            logger.i("$network was asked at init trigger, no token collection at ready")
            return
        }
        // Nothing to collect for without a background target.
        val (adUnitId, adFormat) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping ready warm")
            return
        }
        // A fresh token is already stored, asking again adds nothing until it is used.
        if (hasFreshToken(network, adUnitId, adFormat)) {
            logger.i("Fresh token already stored for $network/$adFormat/$adUnitId, not asking")
            return
        }
        coalescer.launch(network, adFormat, adUnitId, LaunchOrigin.PREFETCH)
    }
}
