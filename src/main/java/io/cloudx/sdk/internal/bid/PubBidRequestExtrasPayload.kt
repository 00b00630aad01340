package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXLogger
import org.json.JSONArray
import org.json.JSONObject

private const val MIN_FLOOR_KEY = "minFloor"
private const val MIN_FLOORS_KEY = "minFloors"

/**
 * Coerces a single publisher-provided bid request extra into a shape that can
 * be embedded directly into a JSONObject.
 *
 * Rules:
 * - `minFloor`  → coerced to Double; dropped if value can't be parsed as a
 *   finite, non-negative number.
 * - `minFloors` → coerced to JSONArray<number>; dropped if any element fails
 *   coercion or the value is an empty collection.
 * - anything else → preserved by structural recursion so nested JSONObject /
 *   JSONArray values survive; only genuinely unsupported types get dropped.
 *
 * Returns `null` when the value should be dropped; callers should skip the key.
 */
internal fun coercePubBidRequestExtra(key: String, value: Any, logger: CloudXLogger): Any? = when (key) {
    MIN_FLOOR_KEY -> coerceFloor(value).also { result ->
        if (result == null) {
            logger.w("Dropped invalid $MIN_FLOOR_KEY value: $value")
        }
    }

    // A null list from coerceFloors stays null past the let, so the warning below fires for both
    // bad input and empty input.
    MIN_FLOORS_KEY -> coerceFloors(value)
        ?.let(::JSONArray)
        .also { result ->
            if (result == null) {
                logger.w("Dropped invalid $MIN_FLOORS_KEY value: $value")
            }
        }

    else -> coerceJsonValue(value, "local_extra_parameters.$key", logger)
}

/**
 * Builds a JSONObject from the publisher-provided extras map. Returns null when
 * there are no extras to emit. The map is expected to hold values already
 * coerced via [coercePubBidRequestExtra].
 */
internal fun toPubBidRequestExtrasJson(extras: Map<String, Any?>): JSONObject? =
    if (extras.isEmpty()) null else JSONObject().apply {
        // Values are put as given, so they must already be JSON-safe; later duplicate keys cannot
        // occur in a Map.
        for ((key, value) in extras) {
            put(key, value)
        }
    }

/**
 * Structurally copies a value into a JSON-safe tree. Nested Maps become
 * JSONObject; Iterables and arrays become JSONArray; vetted scalars
 * (String, Number, Boolean) pass through. Values that cannot be faithfully
 * represented are dropped and logged: the containing key is omitted from
 * parent JSONObjects, and an array with any unsupported element is dropped
 * as a whole.
 */
private fun coerceJsonValue(value: Any?, path: String, logger: CloudXLogger): Any? = when (value) {
    // Nested nulls are dropped; inside an array this discards the whole array.
    null -> null
    is Double -> if (value.isFinite()) {
        value
    } else {
        logger.w("Dropped $path: non-finite Double ($value) not permitted in JSON")
        null
    }

    is Float -> if (value.isFinite()) {
        value
    } else {
        logger.w("Dropped $path: non-finite Float ($value) not permitted in JSON")
        null
    }

    is String, is Number, is Boolean -> value

    is Map<*, *> -> coerceJsonObject(value, path, logger)

    is Iterable<*> -> coerceJsonArray(value, path, logger)

    is Array<*> -> coerceJsonArray(value.asList(), path, logger)

    is DoubleArray -> coerceJsonArray(value.toList(), path, logger)

    is FloatArray -> coerceJsonArray(value.toList(), path, logger)

    is IntArray -> coerceJsonArray(value.toList(), path, logger)

    is LongArray -> coerceJsonArray(value.toList(), path, logger)

    else -> {
        logger.w("Dropped $path of unsupported type ${value::class.java.simpleName}")
        null
    }
}

/**
 * Returns null when every entry was dropped, so an empty object never reaches the parent.
 */
private fun coerceJsonObject(map: Map<*, *>, path: String, logger: CloudXLogger): JSONObject? =
    JSONObject().apply {
        for ((rawKey, rawValue) in map) {
            // JSONObject keys must be strings, so other keys are skipped instead of being
            // converted with toString.
            if (rawKey !is String) {
                logger.w("Dropped $path entry with non-string key: $rawKey")
                continue
            }
            // A null result means the value was dropped, so the key is omitted rather than written
            // as JSON null.
            coerceJsonValue(rawValue, "$path.$rawKey", logger)?.let { put(rawKey, it) }
        }
    }.takeIf { it.length() > 0 }

private fun coerceJsonArray(items: Iterable<*>, path: String, logger: CloudXLogger): JSONArray? {
    val out = JSONArray()
    for ((index, item) in items.withIndex()) {
        val coerced = coerceJsonValue(item, "$path[$index]", logger)
        if (coerced == null) {
            // Any unsupported element collapses the entire array rather than
            // producing a partial / holey array.
            logger.w("Discarding $path: element at index $index is unsupported")
            return null
        }
        out.put(coerced)
    }
    // An empty array is dropped.
    return out.takeIf { it.length() > 0 }
}

private fun coerceFloor(value: Any?): Double? {
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    } ?: return null

    // Negative, NaN and infinite floors are rejected, e.g. "-0.5" or "Infinity" give null.
    return if (number.isFinite() && number >= 0.0) number else null
}

private fun coerceFloors(value: Any?): List<Double>? {
    val values = when (value) {
        is Iterable<*> -> value.toList()
        is Array<*> -> value.toList()
        is DoubleArray -> value.toList()
        is FloatArray -> value.toList()
        is IntArray -> value.toList()
        is LongArray -> value.toList()
        is String -> {
            val raw = value.trim()
            if (raw.isEmpty()) return null
            // A string that doesn't parse as a JSON array is dropped.
            raw.runCatching { JSONArray(this).let { arr -> List(arr.length()) { arr.get(it) } } }
                .getOrNull() ?: return null
        }

        else -> return null
    }
    // An empty collection or "[]" has no floors to send and is treated as invalid.
    if (values.isEmpty()) return null

    // Any one bad element invalidates the entire array shape.
    return values.map { coerceFloor(it) ?: return null }
}
