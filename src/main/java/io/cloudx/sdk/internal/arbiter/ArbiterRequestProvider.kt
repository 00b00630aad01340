/*
 * Builds the JSON body of an arbiter auction request from the given id, a config payload token,
 * the SDK block and the configuration's bids. The bids are serialized with the optional realized
 * price store.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadTokenProvider: () -> String,
    private val realizedPriceStore: RealizedPriceStore? = null,
) {
    suspend fun create(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): JSONObject {
        return JSONObject().apply {
            put("id", id)
            // The token provider runs again on each create call, so each request carries the
            // provider's current value.
            put("configPayload", configPayloadTokenProvider())
            put("sdk", sdkBlockProvider.create().toJson())
            put("bids", configuration.bids.toJsonArray(realizedPriceStore))
        }
    }
}
