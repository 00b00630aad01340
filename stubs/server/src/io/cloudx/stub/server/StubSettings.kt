// Stand-in for the CloudX ad server (tests and local runs only): the settings it answers from,
// read from stubs/server/settings.json (app keys -> account, bidders and ad units).
package io.cloudx.stub.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * App keys the stub accepts, each with its account, bidders and ad units. An ad unit holds the
 * config fields the SDK reads (`id`, `name`, `type`, `bannerRefreshRateMs`, ...) plus stub-only
 * fields for the auction handler: `floor` (CPM, USD) and `fill` (whether auctions fill).
 */
class StubSettings(val apps: Map<String, App>) {

    class App(
        val appKey: String,
        val accountId: String,
        val accountName: String,
        /** When true the config request is answered 204 with `X-CloudX-Status: SDK_DISABLED`. */
        val sdkDisabled: Boolean,
        val bidders: JSONArray,
        val adUnits: List<AdUnit>,
        /** Other top-level config keys copied into the config as they are (deviceConfig, ...). */
        val extraConfig: JSONObject,
    )

    class AdUnit(val json: JSONObject) {
        val id: String get() = json.getString("id")
        val type: String get() = json.getString("type")
        val floor: Double get() = json.optDouble("floor", 0.0)
        val fill: Boolean get() = json.optBoolean("fill", true)
    }

    fun app(appKey: String?): App? = appKey?.let { apps[it] }

    /** The ad unit [adUnitId] of any app, with the app it belongs to. */
    fun findAdUnit(adUnitId: String): Pair<App, AdUnit>? =
        apps.values.firstNotNullOfOrNull { app -> app.adUnits.firstOrNull { it.id == adUnitId }?.let { app to it } }

    companion object {
        /** Settings shipped with the stub, relative to the project directory. */
        const val DEFAULT_PATH = "stubs/server/settings.json"

        /** Loads [file], or the shipped settings (working directory or classpath `settings.json`). */
        fun load(file: File? = null): StubSettings {
            val text = when {
                file != null -> file.readText()
                File(DEFAULT_PATH).isFile -> File(DEFAULT_PATH).readText()
                else -> StubSettings::class.java.getResourceAsStream("/settings.json")?.bufferedReader()?.use { it.readText() }
                    ?: error("Stub settings not found: $DEFAULT_PATH")
            }
            return parse(text)
        }

        fun parse(json: String): StubSettings {
            val appsJson = JSONObject(json).getJSONObject("apps")
            val apps = linkedMapOf<String, App>()
            for (key in appsJson.keys()) {
                val appJson = appsJson.getJSONObject(key)
                val units = appJson.optJSONArray("adUnits") ?: JSONArray()
                val extra = JSONObject()
                appJson.keys().forEach { k ->
                    if (k !in APP_KEYS) extra.put(k, appJson.get(k))
                }
                apps[key] = App(
                    appKey = key,
                    accountId = appJson.optString("accountId", "stub-account"),
                    accountName = appJson.optString("accountName", "Stub Account"),
                    sdkDisabled = appJson.optBoolean("sdkDisabled", false),
                    bidders = appJson.optJSONArray("bidders") ?: JSONArray().put(JSONObject().put("networkName", "cloudx")),
                    adUnits = (0 until units.length()).map { AdUnit(units.getJSONObject(it)) },
                    extraConfig = extra,
                )
            }
            return StubSettings(apps)
        }

        private val APP_KEYS = setOf("accountId", "accountName", "sdkDisabled", "bidders", "adUnits")
    }
}
