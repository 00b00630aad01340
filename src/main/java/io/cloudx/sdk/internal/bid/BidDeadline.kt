/*
 * Holds a bid's expiry on the uptime clock.
 */
package io.cloudx.sdk.internal.bid

/**
 * Uptime at which a loaded bid stops being valid.
 */
internal data class BidDeadline(val expiresAtUptimeMs: Long) {
    /**
     * Negative once expired: expiry 10000 at now 12000 gives -2000.
     */
    fun remainingMs(nowUptimeMs: Long): Long = expiresAtUptimeMs - nowUptimeMs
}
