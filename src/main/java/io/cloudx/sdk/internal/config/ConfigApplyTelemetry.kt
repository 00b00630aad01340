package io.cloudx.sdk.internal.config

/**
 * Hook for the apply path to emit telemetry events. Default implementations of this
 * interface are no-ops so the apply path does not hard-depend on the telemetry sink.
 */
internal interface ConfigApplyTelemetry {
    /**
     * Has no default, so every implementation must handle apply results explicitly.
     */
    fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot)
    fun onCandidateRejected(source: ApplySource, cause: String) { /* default no-op */ }

    /**
     * Telemetry used when no sink is wired; it ignores every event.
     */
    object None : ConfigApplyTelemetry {
        override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) { /* no-op */ }
    }
}
