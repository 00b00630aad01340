/*
 * Forwards an auction result to the tracker's onAuctionResult as a suspending extension.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.ads.AuctionResult

internal suspend fun IlrdTracker.handleAuctionResult(result: AuctionResult) {
    onAuctionResult(result)
}
