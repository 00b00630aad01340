/*
 * Serializes a config request into a JSON string with id, sdk, privacy and adapter entries, adding
 * forceTestMode only when it is set.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.toJsonObject
import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String = JSONObject().apply {
    put("id", id)
    put("sdk", sdk.toJson())
    put("privacy", privacy.toJson())

    forceTestMode?.let { put("forceTestMode", it) }

    val adaptersArray = JSONArray()
    adapterMetadata.forEach { adaptersArray.put(it.toJsonObject()) }
    put("adapters", adaptersArray)
}.toString()
