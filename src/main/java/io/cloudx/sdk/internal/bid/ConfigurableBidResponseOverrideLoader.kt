package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.util.CXResult

/**
 * [BidResponseOverrideLoader] that never supplies an override: it always returns null.
 */
internal class ConfigurableBidResponseOverrideLoader(@Suppress("UNUSED_PARAMETER") context: Context) : BidResponseOverrideLoader {

    /**
     * With no override ever returned, the loader always falls back to the bid response as
     * received, and context is never read.
     */
    override suspend fun loadBidResponseOverride(): CXResult<String>? = null
}
