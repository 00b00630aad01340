package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Discovers an optional ad-quality connector on the app classpath by class name via
 * [AdapterObjectLoader] and registers the first one implementing [CloudXAdQualityGate] with
 * [AdQualityGateHolder], unless a gate is already registered.
 */
internal object AdQualityConnectorResolver {
    private val logger = CXLogger.forComponent("AdQualityConnectorResolver")

    /** Default discovery candidates. */
    val DEFAULT_CANDIDATES: List<String> = listOf(
        "io.cloudx.connector.appharbr.Connector",
    )

    /**
     * Stops at the first candidate that is a gate, whether or not it was registered; later
     * candidates are never tried.
     */
    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null,
    ) {
        for (className in candidates) {
            // A class that fails to load or is not a gate is skipped, and the loop moves on to the
            // next name.
            val instance = AdapterObjectLoader.load(className, logger, tracker)
            val gate = instance as? CloudXAdQualityGate ?: continue
            // An already-registered gate takes precedence over a discovered connector.
            if (AdQualityGateHolder.registerIfAbsent(gate)) {
                logger.i("Discovered ad-quality connector: $className")
            } else {
                // The explicit gate is read again only for the log line and may have changed since
                // the failed registration.
                logger.i("Skipping ad-quality connector $className; explicit gate already registered: ${AdQualityGateHolder.get()?.javaClass?.name}")
            }
            return
        }
    }
}
