package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Telemetry event together with the endpoint URL it should be posted to, stored as one
 * JSONL line so it can be sent later against the same endpoint.
 */
data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
) {
    /** Single-line JSON `{"endpointUrl","event"}` for JSONL storage. */
    fun toJsonLine(): String =
        JSONObject()
            .put("endpointUrl", endpointUrl)
            .put("event", event)
            .toString()

    companion object {
        /**
         * Parses a JSONL line into a [PendingTelemetryEvent], or `null` when a field is missing or blank.
         * @param json one serialized line from [toJsonLine].
         */
        fun fromJsonLine(json: String): PendingTelemetryEvent? {
            // Throws JSONException on malformed input; only missing or blank fields produce null.
            val root = JSONObject(json)
            // optString yields an empty string for an absent key, so the blank check below also
            // catches missing fields.
            val endpoint = root.optString("endpointUrl")
            val eventStr = root.optString("event")
            return if (endpoint.isNotBlank() && eventStr.isNotBlank()) {
                PendingTelemetryEvent(endpointUrl = endpoint, event = eventStr)
            } else {
                null
            }
        }
    }
}
