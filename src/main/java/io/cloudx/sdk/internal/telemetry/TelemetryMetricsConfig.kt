/*
 * Holds the telemetry send interval, queue limit, global sample rate and per-metric settings keyed
 * by name.
 */
package io.cloudx.sdk.internal.telemetry

internal data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val globalSampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap()
)
