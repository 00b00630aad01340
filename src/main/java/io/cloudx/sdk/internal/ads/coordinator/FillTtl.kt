package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL

/**
 * The fill's TTL and whether a bid deadline governs it.
 * Without a remaining bid TTL the default bid TTL is used and [bidDeadlineBinding] is off.
 */
internal data class FillTtl(val ttlMs: Long, val bidDeadlineBinding: Boolean) {
    companion object {
        fun of(remainingBidTtlMs: Long?): FillTtl =
            if (remainingBidTtlMs == null) {
                // With no bid TTL known, the fill expires on the default TTL and no bid deadline
                // constrains it.
                FillTtl(DEFAULT_BID_TTL.inWholeMilliseconds, bidDeadlineBinding = false)
            } else {
                // The remaining TTL is used as is, so zero or a negative value yields a fill that
                // is already due.
                FillTtl(remainingBidTtlMs, bidDeadlineBinding = true)
            }
    }
}
