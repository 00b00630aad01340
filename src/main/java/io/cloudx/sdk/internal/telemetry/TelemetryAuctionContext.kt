package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Structured auction/winner context serialized to JSON.
 *
 * All fields except [auctionId] and [adUnitId] are optional; blank optional
 * fields are omitted from the JSON. [configPayload] is the config payload the auction ran
 * against; it is not serialized here but sent as the metric batch's `configTelemetryPayload`.
 */
internal data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val orchestrationId: String? = null,
    val adUnitType: String? = null,
    val adUnitName: String? = null,
    val placement: String? = null,
    val customData: String? = null,
    val mediatorName: String? = null,
    val winningBidderName: String? = null,
    val network: String? = null,
    val adapter: String? = null,
    val configPayload: String? = null,
) {
    /**
     * Key order follows insertion; nulls and blank strings are omitted from output.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        // auctionId and adUnitId are always written, even when empty or blank, unlike the optional
        // fields below.
        put("auctionId", auctionId)
        put("adUnitId", adUnitId)
        if (!orchestrationId.isNullOrBlank()) put("orchestrationId", orchestrationId)
        if (!adUnitType.isNullOrBlank()) put("adUnitType", adUnitType)
        if (!adUnitName.isNullOrBlank()) put("adUnitName", adUnitName)
        if (!placement.isNullOrBlank()) put("placement", placement)
        if (!customData.isNullOrBlank()) put("customData", customData)
        if (!mediatorName.isNullOrBlank()) put("mediatorName", mediatorName)
        if (!winningBidderName.isNullOrBlank()) put("winningBidderName", winningBidderName)
        if (!network.isNullOrBlank()) put("network", network)
        if (!adapter.isNullOrBlank()) put("adapter", adapter)
    }
}
