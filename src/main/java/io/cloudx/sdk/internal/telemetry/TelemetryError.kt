/*
 * Holds an error's code, message and optional cause, and converts them to a JSONObject.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

internal data class TelemetryError(
    val errorCode: Int,
    val errorMessage: String,
    val errorCause: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("errorCode", errorCode)
        put("errorMessage", errorMessage)
        // When no cause is set, the errorCause key is left out rather than written as null.
        errorCause?.let { put("errorCause", it) }
    }
}
