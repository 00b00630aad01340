package io.cloudx.sdk.internal.config

/**
 * A cached config body together with its revision and fetch time.
 */
internal data class ConfigCacheEntry(
    val body: String,
    val revision: ConfigRevision?,
    val fetchedAtMs: Long?,
)
