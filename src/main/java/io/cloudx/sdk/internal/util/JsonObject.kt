/*
 * Converts between org.json objects and Android Bundles in both directions. JSONObject.toBundle
 * walks each key and copies primitives directly, nested objects recursively, and arrays through
 * putJsonArray. Bundle.toJsonObject hands its keys and a lookup lambda to bundleToJsonObject,
 * which routes collections through putBundleArray. Values that cannot be represented are logged
 * through the warning helpers and their keys are left out.
 */
package io.cloudx.sdk.internal.util

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Any other value, including JSONObject.NULL, falls to the else branch, and the key is
        // absent from the result.
        when (val value = opt(key)) {
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> putJsonArray(bundle, key, value)
            else -> CXLogger.w(
                "JSONObject.toBundle",
                "Unsupported type for key '$key': ${value?.javaClass?.name}"
            )
        }
    }
    return bundle
}

fun Bundle.toJsonObject(): JSONObject {
    return bundleToJsonObject(keySet()) { key -> get(key) }
}

/**
 * Values are read through valueForKey inside a try, so a read that throws drops only that key
 * instead of the whole conversion.
 */
internal fun bundleToJsonObject(
    keys: Set<String>,
    valueForKey: (String) -> Any?
): JSONObject {
    val out = JSONObject()

    for (key in keys) {
        // Empty and whitespace-only keys are never copied.
        if (key.isBlank()) continue

        val value = try {
            valueForKey(key)
        } catch (t: Throwable) {
            // Keys whose value cannot be read are skipped.
            CXLogger.w(
                "Bundle.toJsonObject",
                "Skipping key '$key' because value read failed: ${t.javaClass.name}: ${t.message}",
            )
            continue
        }
        // Null values are omitted rather than stored as JSONObject.NULL.
        if (value == null) continue

        when (value) {
            is String -> out.put(key, value)
            is Boolean -> out.put(key, value)
            is Int -> out.put(key, value)
            is Long -> out.put(key, value)
            is Double -> {
                // JSONObject.put rejects NaN and infinite numbers, so they are logged and dropped
                // instead of throwing; the Float branch does the same.
                if (!value.isNaN() && !value.isInfinite()) {
                    out.put(key, value)
                } else logUnsupportedBundleValue(key, value)
            }
            is Float -> {
                if (!value.isNaN() && !value.isInfinite()) {
                    out.put(key, value)
                } else logUnsupportedBundleValue(key, value)
            }

            is JSONObject -> out.put(key, value)
            is JSONArray -> out.put(key, value)
            is Bundle -> {
                val nested = value.toJsonObject()
                // A nested Bundle that converts to an empty object, such as one holding only null
                // values, adds no key.
                if (nested.length() > 0) out.put(key, nested)
            }

            is Array<*> -> putBundleArray(out, key, value.asList())
            is ArrayList<*> -> putBundleArray(out, key, value)

            is BooleanArray -> {
                // The boolean, int and long array branches always add the key, even for an empty
                // array, whereas putBundleArray drops empty results.
                val arr = JSONArray()
                value.forEach { arr.put(it) }
                out.put(key, arr)
            }
            is IntArray -> {
                val arr = JSONArray()
                value.forEach { arr.put(it) }
                out.put(key, arr)
            }
            is LongArray -> {
                val arr = JSONArray()
                value.forEach { arr.put(it) }
                out.put(key, arr)
            }
            is DoubleArray -> putBundleArray(out, key, value.toList())
            is FloatArray -> putBundleArray(out, key, value.toList())

            else -> logUnsupportedBundleValue(key, value)
        }
    }

    return out
}

private fun putJsonArray(bundle: Bundle, key: String, array: JSONArray) {
    if (array.length() == 0) {
        // An empty JSON array becomes an empty string array.
        bundle.putStringArray(key, emptyArray())
        return
    }

    // The first entry decides the element type. If it is a JSONObject, later non-object entries
    // are skipped with a warning. Otherwise every entry is turned into a string, so [1, true]
    // becomes ["1", "true"].
    if (array.opt(0) is JSONObject) {
        val bundles = ArrayList<Bundle>(array.length())
        for (i in 0 until array.length()) {
            val element = array.opt(i)
            if (element !is JSONObject) {
                CXLogger.w(
                    "JSONObject.toBundle",
                    "Skipping mixed-type array at key '$key' (entry $i is ${element?.javaClass?.name}, expected JSONObject)"
                )
                continue
            }
            bundles += element.toBundle()
        }
        bundle.putParcelableArrayList(key, bundles)
    } else {
        val strings = Array(array.length()) { index -> array.optString(index) }
        bundle.putStringArray(key, strings)
    }
}

private fun putBundleArray(out: JSONObject, key: String, values: Iterable<Any?>) {
    val arr = JSONArray()

    values.forEachIndexed { index, elem ->
        when (elem) {
            // Nulls are skipped silently, but index in warnings still counts original positions,
            // as in "tags[2]".
            null -> Unit
            is String -> arr.put(elem)
            is Boolean -> arr.put(elem)
            is Int -> arr.put(elem)
            is Long -> arr.put(elem)
            is Double -> {
                if (!elem.isNaN() && !elem.isInfinite()) arr.put(elem)
                else logUnsupportedBundleValue("$key[$index]", elem)
            }
            is Float -> {
                if (!elem.isNaN() && !elem.isInfinite()) arr.put(elem)
                else logUnsupportedBundleValue("$key[$index]", elem)
            }
            is Bundle -> {
                val nested = elem.toJsonObject()
                if (nested.length() > 0) arr.put(nested)
            }
            else -> logUnsupportedBundleValue("$key[$index]", elem)
        }
    }

    // If no element survives filtering, the key is left out entirely.
    if (arr.length() > 0) out.put(key, arr)
}

private fun logUnsupportedBundleValue(key: String, value: Any?) {
    CXLogger.w("Bundle.toJsonObject", "Unsupported type for key '$key': ${value?.javaClass?.name}")
}
