@file:JvmName("TelemetryMetricKt")

package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Writes the adapter metadata fields into this [JSONObject], omitting any that are null.
 */
internal fun JSONObject.putAdapterMetadata(
    adapterVersion: String?,
    networkSdkVersion: String?,
    minimumSdkVersion: String?,
    adapterApiVersion: Int?,
) {
    // Null metadata is skipped rather than written, so callers can pass partial adapter info
    // without producing JSON null values.
    adapterVersion?.let { put("adapterVersion", it) }
    networkSdkVersion?.let { put("networkSdkVersion", it) }
    minimumSdkVersion?.let { put("minimumSdkVersion", it) }
    adapterApiVersion?.let { put("adapterApiVersion", it) }
}
