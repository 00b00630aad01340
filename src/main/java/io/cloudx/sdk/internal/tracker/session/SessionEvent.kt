/*
 * Holds one session tracking event and serializes it with org.json into a flat JSON object string,
 * the kind of payload that SessionApi.send takes.
 */
package io.cloudx.sdk.internal.tracker.session

import org.json.JSONObject

data class SessionEvent(
    val sessionId: String,
    val accountId: String,
    val eventType: String,
    val appBundle: String,
    val deviceOS: String,
    val deviceCountry: String,
    val deviceName: String,
    val deviceType: String,
    val osVersion: String,
    val deviceIFA: String,
    val sdkVersion: String,
    val test: Int
) {
    /**
     * Keys match the property names exactly, and JSONObject escapes the string values. test stays
     * a JSON number rather than a boolean.
     */
    fun toJson(): String = JSONObject().apply {
        put("sessionId", sessionId)
        put("accountId", accountId)
        put("eventType", eventType)
        put("appBundle", appBundle)
        put("deviceOS", deviceOS)
        put("deviceCountry", deviceCountry)
        put("deviceName", deviceName)
        put("deviceType", deviceType)
        put("osVersion", osVersion)
        put("deviceIFA", deviceIFA)
        put("sdkVersion", sdkVersion)
        put("test", test)
    }.toString()
}
