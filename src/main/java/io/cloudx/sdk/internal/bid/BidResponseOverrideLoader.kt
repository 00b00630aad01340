package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.CXResult

internal interface BidResponseOverrideLoader {
    /**
     * Returns the override body as a string, or a failure result.
     */
    suspend fun loadBidResponseOverride(): CXResult<String>
}
