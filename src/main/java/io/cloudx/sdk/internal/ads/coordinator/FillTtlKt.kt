@file:JvmName("FillTtlKt")

package io.cloudx.sdk.internal.ads.coordinator

/**
 * Resolve the effective fill TTL.
 *
 * The format expiry (or [defaultTtlMs] when the format expiry is unbounded) is the
 * base value. A positive server `cacheTtlMs` applies only when it is lower than
 * that base value.
 */
internal fun resolveFillTtl(
    serverCacheTtlMs: Int,
    formatExpiryMs: Long,
    defaultTtlMs: Long,
): Long {
    // An unbounded format expiry (Long.MAX_VALUE) falls back to defaultTtlMs.
    val cap = if (formatExpiryMs == Long.MAX_VALUE) defaultTtlMs else formatExpiryMs
    // Zero or negative server TTL means no override; for example server 30000 with cap 60000 gives
    // 30000, server 90000 gives 60000.
    return if (serverCacheTtlMs > 0) minOf(serverCacheTtlMs.toLong(), cap) else cap
}
