package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

/**
 * Configuration for a remote log collection session.
 */
internal data class RemoteLogConfig(
    val minLevel: CloudXLogLevel,
    val messageFilters: List<String> = emptyList(),
    val durationSeconds: Long? = null,
    val maxEntries: Int? = null,
)
