package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.CXResult

internal interface BidResponseOverrideLoader {
    /**
     * Returns the override body as a string, a failure result, or null when there is no override.
     */
    suspend fun loadBidResponseOverride(): CXResult<String>?
}
