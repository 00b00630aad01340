package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Pushes the newly applied endpoints + dynamic payload into the already-constructed telemetry
 * trackers and keeps the remote-log endpoint in sync. The trackers are updated unconditionally
 * on every apply.
 */
internal class TelemetryRewire(
    private val event: EventTelemetryTracker,
    private val metrics: MetricsTelemetryTracker,
    private val crash: CrashTelemetryTracker,
    private val remoteLog: RemoteLogWiring,
) : ConfigRewire {

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        val cfg = current.config
        // Each tracker gets its payload before its endpoints and config, so the rest of this
        // method runs against the new payload.
        event.updatePayload(cfg.configPayload)
        event.updateEndpoints(EventTelemetryEndpoints.create(cfg))
        event.updateEventsConfig(cfg.telemetryEventsConfig)

        // Metrics takes the same payload but reads its own config and endpoint fields.
        metrics.updatePayload(cfg.configPayload)
        metrics.updateConfig(cfg.telemetryMetricsConfig)
        metrics.updateEndpoint(cfg.sdkMetricsEndpointUrl)

        crash.updatePayload(cfg.configPayload)
        crash.updateEndpoint(cfg.sdkCrashEndpointUrl)

        // Remote-log sync runs last, after every tracker holds the new config.
        remoteLog.sync(cfg)
    }
}
