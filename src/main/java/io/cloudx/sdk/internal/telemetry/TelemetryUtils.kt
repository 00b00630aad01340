/*
 * Builds a JSON telemetry header whose id defaults to randomUUID() and whose timestamp defaults to
 * System.currentTimeMillis().
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

internal fun newTelemetryHeader(
    id: String = randomUUID(),
    timestamp: Long = System.currentTimeMillis(),
    clientTrustedTimestamp: Long? = null,
): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    // When null, the clientTrustedTimestamp key is left out entirely rather than written as null.
    clientTrustedTimestamp?.let {
        put("clientTrustedTimestamp", it)
    }
}
