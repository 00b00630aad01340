/*
 * Holds one parsed auction bid: its markup, revenue, rank and network, the adapter extras, and
 * optional creative, deal and payload details.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject

internal data class Bid(
    val id: String,
    val adm: String,
    val revenue: Double,
    val adNetwork: AdNetwork,
    val rank: Int,
    val adapterExtras: Bundle,
    val rawJson: JSONObject,
    val creativeType: CreativeType? = null,
    val playerConfig: PlayerConfig? = null,
    val dealId: String? = null,
    val creativeId: String? = null,
    val roundId: String? = null,
    val lineItemId: String? = null,
    val bidPayload: String = "",
    val arbiterBidPayload: String? = null,
    val mtype: OpenRtbMarkupType? = null,
    val networkNameRaw: String = adNetwork.networkName,
    val adomain: List<String>? = null
) {
    /**
     * Read from adapterExtras on every access. It is null when the extras have no "placement_id"
     * string.
     */
    val networkPlacement: String?
        get() = adapterExtras.getString("placement_id")
}
