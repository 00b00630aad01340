/*
 * Gathers the three bid request parameters from the global config and from one ad unit.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.config.Config

/**
 * The auction endpoint and the ad unit's bid timeout and retry count, as [BidApi] takes them.
 */
internal data class BidApiSettings(
    val endpointUrl: String,
    val timeoutMillis: Long,
    val maxRetries: Int,
) {
    companion object {
        /**
         * The endpoint comes from the config, while the timeout (converted with toLong) and the
         * retry count come from the ad unit.
         */
        fun from(config: Config, adUnit: Config.AdUnit) = BidApiSettings(
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
        )
    }
}
