// Stand-in for the CloudX ad server (tests and local runs only): answers the SDK's config
// request for the app key sent as `Authorization: Bearer <key>`.
package io.cloudx.stub.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Config endpoint. A known key gets 200 with the config JSON of its settings, whose endpoints all
 * point at this stub; a key marked `sdkDisabled` gets 204 with `X-CloudX-Status: SDK_DISABLED`;
 * a missing or unknown key gets 401, which the SDK reports as NETWORK_CLIENT_ERROR.
 */
class StubConfigHandler(private val server: StubAdServer) : (RecordedRequest) -> StubResponse {

    override fun invoke(request: RecordedRequest): StubResponse {
        val app = server.settings.app(request.bearerKey)
            ?: return StubResponse.json("""{"error":"invalid app key"}""", 401)
        if (app.sdkDisabled) {
            return StubResponse.noContent(mapOf("X-CloudX-Status" to "SDK_DISABLED"))
        }
        return StubResponse.json(configFor(app).toString())
    }

    /** The config JSON the SDK parses, for [app]. */
    fun configFor(app: StubSettings.App): JSONObject {
        val base = server.baseUrl
        val config = JSONObject()
            .put("accountID", app.accountId)
            .put("accountName", app.accountName)
            .put("configPayload", "stub-config-payload-${app.appKey}")
            .put("auctionEndpointURL", base + StubPaths.AUCTION)
            .put("arbiterEndpointURL", base + StubPaths.ARBITER)
            .put("sdkMetricsEndpointURL", base + StubPaths.METRICS)
            .put("sdkCrashEndpointURL", base + StubPaths.CRASH)
            // Remote logs are sent only when the settings also give an enabled remoteLogConfig.
            .put("sdkLogEndpointURL", base + StubPaths.LOGS)
            .put("serverTimeMs", System.currentTimeMillis())
        StubPaths.EVENTS.forEach { (key, path) -> config.put(key, base + path) }
        config.put("bidders", JSONArray(app.bidders.toString()))
        val units = JSONArray()
        app.adUnits.forEach { unit ->
            val json = JSONObject(unit.json.toString())
            STUB_ONLY_KEYS.forEach { json.remove(it) }
            units.put(json)
        }
        config.put("adUnits", units)
        // Extra settings keys (deviceConfig, metrics, ...) go in as they are.
        app.extraConfig.keys().forEach { key -> config.put(key, app.extraConfig.get(key)) }
        return config
    }

    private companion object {
        /** Ad-unit fields only the stub's auction handler reads. */
        val STUB_ONLY_KEYS = listOf("floor", "fill")
    }
}
