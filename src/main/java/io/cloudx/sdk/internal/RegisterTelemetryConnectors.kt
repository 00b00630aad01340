/*
 * Wires telemetry connectors into a CXSdkContext: revenue and ad-quality resolvers register
 * against its metrics tracker, and the integration resolver attaches to its event tracker.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.connector.AdQualityConnectorResolver
import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver

// Attaches the revenue and integration connectors to the SDK's telemetry trackers.
internal fun registerTelemetryConnectors(sdkContext: CXSdkContext) {
    AdRevenueConnectorResolver.resolveAndRegister(
        tracker = sdkContext.metricsTelemetryTracker,
    )
    AdQualityConnectorResolver.resolveAndRegister(
        tracker = sdkContext.metricsTelemetryTracker,
    )
    // Unlike the two calls above, this one targets the event tracker, not the metrics tracker.
    IntegrationTelemetryResolver.resolveAndAttach(sdkContext.eventTelemetryTracker)
}
