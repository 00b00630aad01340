package io.cloudx.sdk.internal.config

/** Immutable pairing of parsed config with its source, generation, and fetch timestamps. */
internal data class ConfigSnapshot(
    val generation: Int,
    val revision: ConfigRevision?,
    val fetchedAtMs: Long,
    val config: Config,
    val source: ApplySource,
    val fetchedAtElapsedRealtimeMs: Long = fetchedAtMs
)
