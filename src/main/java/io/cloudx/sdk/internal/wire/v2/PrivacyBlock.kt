/*
 * Turns an optional set of device identifiers, tracking flags and consent strings into a flat JSON
 * object with one key per present field, where gppSid becomes a JSON array.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

/**
 * v2 privacy envelope: device identifiers, tracking flags and consent strings.
 */
internal data class PrivacyBlock(
    val deviceIFA: String? = null,
    val deviceIFV: String? = null,
    val androidId: String? = null,
    val installId: String? = null,
    val deviceDNT: Boolean? = null,
    val deviceLMT: Boolean? = null,
    val gdprApplies: Boolean? = null,
    val tcString: String? = null,
    val usPrivacy: String? = null,
    val gpp: String? = null,
    val gppSid: List<Int>? = null,
) {
    // Null values, blank strings and empty lists are left out of the JSON.
    fun toJson(): JSONObject = JSONObject().apply {
        // A whitespace-only value such as "  " counts as blank and is skipped, but non-blank
        // strings are written untrimmed.
        deviceIFA?.takeIf { it.isNotBlank() }?.let { put("deviceIFA", it) }
        deviceIFV?.takeIf { it.isNotBlank() }?.let { put("deviceIFV", it) }
        androidId?.takeIf { it.isNotBlank() }?.let { put("androidId", it) }
        installId?.takeIf { it.isNotBlank() }?.let { put("installId", it) }
        // Booleans are only null-checked, so an explicit false is still written.
        deviceDNT?.let { put("deviceDNT", it) }
        deviceLMT?.let { put("deviceLMT", it) }
        gdprApplies?.let { put("gdprApplies", it) }
        tcString?.takeIf { it.isNotBlank() }?.let { put("tcString", it) }
        usPrivacy?.takeIf { it.isNotBlank() }?.let { put("usPrivacy", it) }
        gpp?.takeIf { it.isNotBlank() }?.let { put("gpp", it) }
        // Each section id is copied into a new JSONArray in list order, and duplicates are kept,
        // so listOf(2, 2) yields [2,2].
        gppSid?.takeIf { it.isNotEmpty() }?.let { sids ->
            val arr = JSONArray()
            for (s in sids) arr.put(s)
            put("gppSid", arr)
        }
    }

    /**
     * Builds a new JSONObject on every call, and with every field null the result is "{}".
     */
    fun toJsonString(): String = toJson().toString()
}
