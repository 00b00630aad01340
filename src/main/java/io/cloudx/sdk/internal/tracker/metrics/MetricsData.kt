package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType

import org.json.JSONObject

/**
 * Fluent builder that contributes arbitrary metric metadata to an emitted event.
 *
 * The builder lets callers incrementally add typed values (durations, ad info, errors, etc.) and
 * serialises the resulting map to JSON when needed.
 */
internal class MetricsData {
    /**
     * Each key holds one value, so a later call with the same key overwrites the earlier one; for
     * example put("duration", x) replaces durationMs.
     */
    private val map: MutableMap<String, Any> = mutableMapOf()

    /** Adds the duration of the operation in milliseconds. */
    fun durationMs(ms: Long): MetricsData {
        map["duration"] = ms; return this
    }

    /** Adds the HTTP status code associated with a network operation. */
    fun httpCode(code: Int): MetricsData {
        map["httpCode"] = code; return this
    }

    /** Adds a human-readable error message. */
    fun errorMessage(msg: String): MetricsData {
        map["errorMessage"] = msg; return this
    }

    /** Adds the size of the request payload in bytes. */
    fun requestSize(bytes: Long): MetricsData {
        map["requestSize"] = bytes; return this
    }

    /** Adds the size of the response payload in bytes. */
    fun responseSize(bytes: Long): MetricsData {
        map["responseSize"] = bytes; return this
    }

    /** Adds the name of the ad network involved in the operation. */
    fun adNetwork(network: AdNetwork): MetricsData {
        // Only the network name string is stored, not the AdNetwork object, so the JSON holds a
        // plain string.
        map["adNetwork"] = network.networkName; return this
    }

    /** Adds the ad format used for the operation. */
    fun adFormat(adType: AdType): MetricsData {
        // Stores the enum constant name, so renaming an AdType constant changes the emitted value.
        map["adFormat"] = adType.name; return this
    }

    /** Adds the identifier of the ad unit. */
    fun adUnitId(id: String): MetricsData {
        map["adUnitId"] = id; return this
    }

    /** Adds the rank of the bid. */
    fun bidRank(rank: Int): MetricsData {
        map["bidRank"] = rank; return this
    }

    /** Adds the identifier of the associated bid. */
    fun bidId(id: String): MetricsData {
        map["bidId"] = id; return this
    }

    /** Captures the error details (code, message, cause) from a [CloudXError]. */
    fun error(error: CloudXError): MetricsData {
        // Stores the numeric code taken from error.code, not the code object.
        map["errorCode"] = error.code.code
        errorMessage(error.message)
        // errorCause is set only when a cause exists; otherwise the key is left absent or keeps a
        // value from an earlier cause() call.
        error.cause?.let(::cause)
        return this
    }

    /** Adds the throwable that led to the metric. */
    fun cause(throwable: Throwable): MetricsData {
        // toString() records only the class name and message; the stack trace is not included.
        map["errorCause"] = throwable.toString()
        return this
    }

    /** Inserts an arbitrary key-value pair. */
    fun put(key: String, value: Any): MetricsData {
        // Values that JSONObject cannot represent directly are converted when toJsonObject()
        // builds the JSON.
        map[key] = value; return this
    }

    /** Builds the underlying map into a [JSONObject]. */
    fun toJsonObject(): JSONObject = JSONObject(map)

    /** Serialises the map to a JSON string. */
    fun toJson(): String = toJsonObject().toString()

    /** Returns a read-only copy of the collected values. */
    fun toMap(): Map<String, Any> = map.toMap()
}
