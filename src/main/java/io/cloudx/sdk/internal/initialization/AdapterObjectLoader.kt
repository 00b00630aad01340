/*
 * Thin wrapper over MediatorObjectLoader.loadInstance that turns its three outcomes into either an
 * object or null, logging every miss and failure.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult

/**
 * Loads adapter `object` singletons by class name through [MediatorObjectLoader.loadInstance].
 * A missing class is expected (the adapter is not bundled); other failures are logged and, when a
 * [MetricsTelemetryTracker] is given, tracked as [TelemetryMetric.AdapterDiscoveryFailure].
 */
internal object AdapterObjectLoader {

    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? {
        // Failures come back with ADAPTER_INTERNAL_ERROR as their code.
        return when (val result = MediatorObjectLoader.loadInstance(className, CloudXErrorCode.ADAPTER_INTERNAL_ERROR)) {
            // A null result means the class was not found. It is logged at debug level only and
            // never tracked.
            null -> {
                logger.d("Adapter object not found: $className")
                null
            }

            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                // Failures are logged at error level with their underlying cause, and are reported
                // to telemetry only when a tracker was passed in.
                logger.e("Adapter object ${result.error.message}: $className", result.error.cause)
                tracker?.track(
                    TelemetryMetric.AdapterDiscoveryFailure(
                        className = className,
                        error = result.error.toTelemetryError(),
                    )
                )
                null
            }
        }
    }
}
