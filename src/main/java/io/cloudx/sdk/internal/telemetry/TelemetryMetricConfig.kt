package io.cloudx.sdk.internal.telemetry

/**
 * Per-metric sampling configuration.
 *
 * @property sampleRate sampling rate for the metric.
 */
data class TelemetryMetricConfig(
    val sampleRate: Double,
)
