package io.cloudx.sdk.internal.telemetry

/**
 * [configPayload] is set on outcomes carried over from another auction: that auction's payload.
 */
internal data class TelemetryBidOutcome(
    val bidPayload: String,
    val outcome: Outcome,
    val configPayload: String? = null,
) {
    /**
     * Each outcome carries its own wire string, so renaming a constant never changes the
     * serialized value.
     */
    enum class Outcome(val wire: String) {
        SERVED("served"),
        LOADED_NOT_SHOWN("loadedNotShown"),
        FAILED_LOAD("failedLoad"),
        FAILED_RENDER("failedRender"),
    }
}
