/*
 * Builds the request body as a single JSON object of the form {"items":[...]}, one entry per
 * event, in list order; an empty list gives {"items":[]}.
 */
package io.cloudx.sdk.internal.tracker.bulk

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

internal fun List<EventAM>.toJson(): String {
    val itemsArray = JSONArray()

    for (item in this) {
        val itemObj = JSONObject().apply {
            put("eventName", item.eventName)
            // Only campaignId and impression are URL-encoded with form encoding, so a space
            // becomes '+'; eventName and type are sent unchanged.
            put("campaignId", item.campaignId.let { URLEncoder.encode(it, "UTF-8") })
            put("type", item.type)
            put("impression", item.impression.let { URLEncoder.encode(it, "UTF-8") })
        }
        itemsArray.put(itemObj)
    }

    return JSONObject().apply {
        put("items", itemsArray)
    }.toString()
}
