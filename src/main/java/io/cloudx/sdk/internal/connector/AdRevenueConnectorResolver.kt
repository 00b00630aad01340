/*
 * Looks up ad-revenue connector classes by name at runtime and registers each one found with
 * AdRevenueDispatcher, flagged as a connector so that the dispatcher can withhold revenue for
 * disabled bidders.
 */
package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

internal object AdRevenueConnectorResolver {

    private val logger = CXLogger.forComponent("AdRevenueConnectorResolver")

    val DEFAULT_CANDIDATES: List<String> = listOf(
        "io.cloudx.connector.appsflyer.Connector",
        "io.cloudx.connector.adjust.Connector",
        "io.cloudx.connector.singular.Connector",
    )

    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null,
    ) {
        for (className in candidates) {
            (AdapterObjectLoader.load(className, logger, tracker) as? CloudXAdRevenueListener)?.let {
                AdRevenueDispatcher.register(it, isConnector = true)
                logger.i("Discovered ad-revenue connector: $className")
            }
        }
    }
}
