package io.cloudx.sdk.internal.config

/** Callback invoked after a new config snapshot has been applied. */
internal interface ConfigRewire {
    /**
     * Receives both snapshots so implementations can react to what changed.
     */
    suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot)
}
