/*
 * Holds one HTTP call's duration, status code, sizes and error, and converts them to a JSONObject.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

internal data class TelemetryHttp(
    val duration: Long,
    val httpCode: Int? = null,
    val requestSize: Long? = null,
    val responseSize: Long? = null,
    val error: TelemetryError? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("duration", duration)
        // Only duration is always written; each null optional field is left out, not stored as
        // null.
        httpCode?.let { put("httpCode", it) }
        requestSize?.let { put("requestSize", it) }
        responseSize?.let { put("responseSize", it) }
        // The error is nested as its own object, built by TelemetryError.toJson.
        error?.let { put("error", it.toJson()) }
    }
}
