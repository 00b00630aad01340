/*
 * Waits for whichever comes first: adapter init completing or a soft timeout. It records a
 * telemetry metric only when the timeout wins. It never cancels or fails the init itself.
 * runAdapterInit completes the deferred when init ends, which stops the wait.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal suspend fun watchSoftDeadline(
    network: AdNetwork,
    isInitializedListener: CompletableDeferred<Unit>,
    softTimeoutMs: Long,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    service: AdapterInitializerService,
) {
    select<Unit> {
        isInitializedListener.onAwait { /* normal completion — no-op */ }
        // If the timeout fires first, the init keeps running. This branch only reports that it is
        // slow.
        onTimeout(softTimeoutMs) {
            // Metadata may be null, and then every version field in the metric is null.
            val metadata = service.adapterMetadataResolver.metadataFor(network)
            metricsTelemetryTracker.track(
                TelemetryMetric.AdapterInitSoftTimeout(
                    network.networkName,
                    softTimeoutMs,
                    metadata?.adapterVersion,
                    metadata?.networkSdkVersion,
                    metadata?.minimumSdkVersion,
                    metadata?.adapterApiVersion
                )
            )
        }
    }
}
