/*
 * Gathers app, SDK, device and clock facts for the wire `sdk` block and turns them into a
 * JSONObject or a compact JSON string. The constructor checks two required strings. toJson then
 * always writes the required keys and writes optional ones only when present.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

/**
 * Wire format `sdk` block.
 *
 * Non-null fields: `appBundle`, `sdkVersion`, `deviceOS`, `osVersion`,
 * `deviceMake`, `deviceModel`. Blank optional strings are left out of the JSON.
 */
data class SDKBlock(
    // App
    val appBundle: String,
    val appVersion: String? = null,
    val appBuildNumber: String? = null,
    val appDistribution: String? = null,

    // SDK
    val sdkVersion: String,
    val pluginVersion: String? = null,

    // Device
    val deviceOS: String,
    val osVersion: String,
    val deviceMake: String,
    val deviceModel: String,
    val deviceType: String? = null,
    val deviceLanguage: String? = null,
    val deviceUA: String? = null,
    val deviceScreenW: Int? = null,
    val deviceScreenH: Int? = null,
    val devicePPI: Int? = null,
    val screenScale: Double? = null,
    val deviceConnectionType: Int? = null,
    val deviceCarrier: String? = null,
    val isVirtualDevice: Boolean? = null,

    // Android-specific
    val androidApiLevel: Int? = null,
    val androidWebViewVersion: String? = null,

    // Time / clock
    val geoUtcoffset: Int? = null,
    val appUptimeMs: Long? = null,
    val appUptimeWallMs: Long? = null
) {
    /**
     * Only appBundle and sdkVersion are checked. A blank value such as "  " makes construction
     * throw IllegalArgumentException before any JSON exists.
     */
    init {
        require(appBundle.isNotBlank()) { "appBundle must not be blank" }
        require(sdkVersion.isNotBlank()) { "sdkVersion must not be blank" }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("appBundle", appBundle)
        // Values are not trimmed. " " is dropped as blank, but " 1.2 " is written with its spaces.
        appVersion?.takeIf { it.isNotBlank() }?.let { put("appVersion", it) }
        appBuildNumber?.takeIf { it.isNotBlank() }?.let { put("appBuildNumber", it) }
        appDistribution?.takeIf { it.isNotBlank() }?.let { put("appDistribution", it) }

        put("sdkVersion", sdkVersion)
        pluginVersion?.takeIf { it.isNotBlank() }?.let { put("pluginVersion", it) }

        // These required device strings get no blank check, so an empty deviceModel is still
        // written as "".
        put("deviceOS", deviceOS)
        put("osVersion", osVersion)
        put("deviceMake", deviceMake)
        put("deviceModel", deviceModel)
        deviceType?.takeIf { it.isNotBlank() }?.let { put("deviceType", it) }
        deviceLanguage?.takeIf { it.isNotBlank() }?.let { put("deviceLanguage", it) }
        deviceUA?.takeIf { it.isNotBlank() }?.let { put("deviceUA", it) }
        // Numeric and boolean optionals are dropped only when null, so 0 or false is still
        // written.
        deviceScreenW?.let { put("deviceScreenW", it) }
        deviceScreenH?.let { put("deviceScreenH", it) }
        devicePPI?.let { put("devicePPI", it) }
        // org.json rejects NaN or infinite doubles, so a screenScale of Double.NaN makes put throw
        // JSONException.
        screenScale?.let { put("screenScale", it) }
        deviceConnectionType?.let { put("deviceConnectionType", it) }
        deviceCarrier?.takeIf { it.isNotBlank() }?.let { put("deviceCarrier", it) }
        isVirtualDevice?.let { put("isVirtualDevice", it) }

        androidApiLevel?.let { put("androidApiLevel", it) }
        androidWebViewVersion?.takeIf { it.isNotBlank() }?.let { put("androidWebViewVersion", it) }

        geoUtcoffset?.let { put("geoUtcoffset", it) }
        appUptimeMs?.let { put("appUptimeMs", it) }
        appUptimeWallMs?.let { put("appUptimeWallMs", it) }
    }

    /**
     * Builds a fresh JSONObject on each call and returns its unindented text.
     */
    fun toJsonString(): String = toJson().toString()
}
