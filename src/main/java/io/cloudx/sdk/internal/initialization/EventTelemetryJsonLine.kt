package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent

// Renders a [PendingTelemetryEvent] as a JSON line.
internal object EventTelemetryJsonLine : (PendingTelemetryEvent) -> String {
    /**
     * One event becomes one line, so events can be joined one per line.
     */
    override fun invoke(event: PendingTelemetryEvent) = event.toJsonLine()
}
