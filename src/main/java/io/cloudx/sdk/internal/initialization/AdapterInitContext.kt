package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Bundled dependencies for adapter initialization.
 *
 * [onInitTriggered] is invoked with the network whose init is triggered.
 */
internal class AdapterInitContext(
    val context: Context,
    val testMode: Boolean,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val readiness: AdapterReadinessRegistry,
    val onInitTriggered: ((AdNetwork) -> Unit)?,
)
