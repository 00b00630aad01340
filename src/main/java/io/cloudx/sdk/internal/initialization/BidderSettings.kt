/*
 * Turns each configured bidder into its hot view and answers per-network questions from that map,
 * falling back to defaults for networks it doesn't hold. As a coroutine context element keyed by
 * its companion, an instance can be put in a coroutine context and read back by that key.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.BidderHotView
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS
import io.cloudx.sdk.internal.config.DEFAULT_TOKEN_MAX_AGE_MS
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.config.hotView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Per-bidder operational settings derived from the orchestrator [Config]. A bidder that's not
 * configured falls back to [TokenStrategy.AFTER_INIT] and the default timeouts.
 */
internal class BidderSettings(
    private val bidders: Map<AdNetwork, BidderHotView>,
) : AbstractCoroutineContextElement(Key) {

    /**
     * Checks only the map keys; the getters below use the same map, so an unconfigured network
     * gets every default.
     */
    fun isConfigured(network: AdNetwork): Boolean = network in bidders

    fun tokenStrategy(network: AdNetwork): TokenStrategy = bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    fun extrasTimeoutMs(network: AdNetwork): Long = bidders[network]?.bidRequestExtrasTimeoutMs ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS

    fun tokenMaxAgeMs(network: AdNetwork): Long = bidders[network]?.tokenMaxAgeMs ?: DEFAULT_TOKEN_MAX_AGE_MS

    /** Value-equal on content, not identity. */
    override fun equals(other: Any?): Boolean = other is BidderSettings && other.bidders == bidders

    /**
     * Uses only the bidders map, matching equals, so equal settings hash alike.
     */
    override fun hashCode(): Int = bidders.hashCode()

    /**
     * The companion is the context key, so a coroutine context is queried with [BidderSettings]
     * itself.
     */
    companion object Key : CoroutineContext.Key<BidderSettings> {
        // Keeps the config's AdNetwork keys and converts each bidder value with hotView().
        fun from(config: Config): BidderSettings = BidderSettings(
            bidders = config.bidders.mapValues { it.value.hotView() },
        )
    }
}
