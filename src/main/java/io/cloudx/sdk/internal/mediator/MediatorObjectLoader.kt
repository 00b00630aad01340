/*
 * Loads Kotlin object singletons by reflection, reading the static INSTANCE field of a named
 * class. loadInstance has three outcomes: null when the class is absent, Success with the
 * instance, or Failure carrying the given error code. load collapses these into a nullable value.
 * It logs absence at debug level and failures at error level, and reports a discovery-failure
 * metric only when a tracker is supplied.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

internal object MediatorObjectLoader {

    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? {
        return when (val result = loadInstance(className)) {
            // An absent class is only logged, never tracked as telemetry.
            null -> {
                logger.d("Mediator object not found: $className")
                null
            }

            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                logger.e("Mediator object ${result.error.message}: $className", result.error.cause)
                tracker?.track(
                    TelemetryMetric.MediatorDiscoveryFailure(
                        className = className,
                        error = result.error.toTelemetryError(),
                    )
                )
                null
            }
        }
    }

    /** Also serves adapters, which report with their own [errorCode]. */
    fun loadInstance(
        className: String,
        errorCode: CloudXErrorCode = CloudXErrorCode.MEDIATOR_INTERNAL_ERROR,
    ): CXResult<Any>? {
        return try {
            // A missing class yields null; any other problem becomes a failure result.
            val clazz = Class.forName(className)
            // A Kotlin object declaration exposes its singleton through the static INSTANCE field,
            // so get(null) reads it without a receiver. A null value becomes a "null INSTANCE"
            // failure.
            clazz.getField("INSTANCE").get(null)
                ?.toSuccess()
                ?: errorCode.toFailure("null INSTANCE")
        } catch (error: ClassNotFoundException) {
            null
        } catch (error: LinkageError) {
            errorCode.toFailure(
                message = "link failure",
                cause = error,
            )
        } catch (error: NoSuchFieldException) {
            errorCode.toFailure(
                message = "missing INSTANCE field",
                cause = error,
            )
        } catch (error: Exception) {
            errorCode.toFailure(
                message = "unexpected failure",
                cause = error,
            )
        }
    }
}
