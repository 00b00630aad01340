/*
 * Contract for passing each raw auction response body to a consumer.
 */
package io.cloudx.sdk.internal.bid

/**
 * Receives each raw auction response body, which may carry a config envelope (`ext.cloudx.config`).
 */
internal interface AuctionConfigSignalSink {
    fun onAuctionResponse(body: String)
}
