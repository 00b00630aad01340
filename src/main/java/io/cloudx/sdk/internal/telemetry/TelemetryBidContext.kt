/*
 * Holds one bid's identity and price for telemetry and turns it into a JSONObject. The three
 * required fields are always written; the optional ones are written only when they have text.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

internal data class TelemetryBidContext(
    val bidId: String,
    val bidder: String,
    val priceCpm: Double,
    val dealId: String? = null,
    val creativeId: String? = null,
    val networkPlacementId: String? = null,
    val roundId: String? = null,
    val lineItemId: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("bidId", bidId)
        put("bidder", bidder)
        // The JSON key is spelled priceCPM, unlike the property name.
        put("priceCPM", priceCpm)
        // isNullOrBlank skips null, empty and whitespace-only values, so a dealId of " " writes no
        // dealId key.
        if (!dealId.isNullOrBlank()) {
            put("dealId", dealId)
        }
        if (!creativeId.isNullOrBlank()) {
            put("creativeId", creativeId)
        }
        if (!networkPlacementId.isNullOrBlank()) {
            put("networkPlacementId", networkPlacementId)
        }
        if (!roundId.isNullOrBlank()) {
            put("roundId", roundId)
        }
        if (!lineItemId.isNullOrBlank()) {
            put("lineItemId", lineItemId)
        }
    }
}
