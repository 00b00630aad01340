/*
 * EventAM holds one tracked event as four strings and converts it to and from a JSON object whose
 * keys match the property names, so toJsonLine output read back by fromJsonLine rebuilds an equal
 * event.
 */
package io.cloudx.sdk.internal.tracker.bulk

import org.json.JSONObject

internal data class EventAM(
    val impression: String,
    val campaignId: String,
    val eventName: String,
    val type: String
) {
    fun toJsonLine(): String {
        val obj = JSONObject().apply {
            put("impression", impression)
            put("campaignId", campaignId)
            put("eventName", eventName)
            put("type", type)
        }
        return obj.toString()
    }

    companion object {
        fun fromJsonLine(line: String): EventAM? {
            return try {
                val json = JSONObject(line)
                EventAM(
                    impression = json.getString("impression"),
                    campaignId = json.getString("campaignId"),
                    eventName = json.getString("eventName"),
                    type = json.getString("type")
                )
            } catch (e: Exception) {
                // Any failure, such as a line that is not a JSON object or a missing key, gives
                // null rather than an exception.
                null
            }
        }
    }
}
