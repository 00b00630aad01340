package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for the telemetry log streaming subsystem.
 *
 * @property maxBufferSize maximum number of buffered log entries.
 * @property flushIntervalSeconds interval in seconds between flushes of buffered entries.
 */
data class TelemetryLogsConfig(
    val maxBufferSize: Int = 300,
    val flushIntervalSeconds: Long = 10L
)
