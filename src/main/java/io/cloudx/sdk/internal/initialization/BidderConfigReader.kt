package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS
import io.cloudx.sdk.internal.config.DEFAULT_TOKEN_MAX_AGE_MS
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Per-bidder config accessor. Holds no cached state—each read goes through [ConfigStore] so a
 * swapped config is picked up immediately.
 * For any network with no stored
 * bidder entry the methods return fixed defaults.
 */
internal class BidderConfigReader(private val store: ConfigStore) {

    /**
     * Read on every call, so a config swapped into the store between two calls can give them
     * different answers.
     */
    private fun bidder(network: AdNetwork): Config.Bidder? = store.current.config.bidders[network]

    /** Maximum age of a bid token for [network], in milliseconds. */
    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidder(network)?.tokenMaxAgeMs ?: DEFAULT_TOKEN_MAX_AGE_MS

    /**
     * Upper bound on the wait for an adapter's pre-bid extras before the bid request is assembled without them.
     */
    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidder(network)?.bidRequestExtrasTimeoutMs ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS

    /**
     * When bid tokens are refreshed for [network].
     * Defaults to [TokenStrategy.AFTER_INIT]
     * when no strategy is configured.
     */
    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidder(network)?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    /** True when the bidder is explicitly listed in the config. */
    fun isConfigured(network: AdNetwork): Boolean = bidder(network) != null
}
