package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Loads adapter `object` singletons by class name, reading their static INSTANCE field.
 * A missing class is expected (the adapter is not bundled); other failures are logged and, when a
 * [MetricsTelemetryTracker] is given, tracked as [TelemetryMetric.AdapterDiscoveryFailure].
 */
internal object AdapterObjectLoader {

    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? {
        return when (val result = loadInstance(className)) {
            null -> {
                logger.d("Adapter object not found: $className")
                null
            }

            is CXResult.Success -> result.value
            is CXResult.Failure -> {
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

    private fun loadInstance(className: String): CXResult<Any>? {
        return try {
            val clazz = Class.forName(className)
            clazz.getField("INSTANCE").get(null)
                ?.toSuccess()
                ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure("null INSTANCE")
        } catch (error: ClassNotFoundException) {
            // Not bundled: told apart from "present but broken".
            null
        } catch (error: LinkageError) {
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                message = "link failure",
                cause = error,
            )
        } catch (error: NoSuchFieldException) {
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                message = "missing INSTANCE field",
                cause = error,
            )
        } catch (error: Exception) {
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                message = "unexpected failure",
                cause = error,
            )
        }
    }
}
