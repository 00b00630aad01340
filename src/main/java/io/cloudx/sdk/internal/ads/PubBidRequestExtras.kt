/*
 * Keeps the publisher extras of one ad object in a concurrent map. set coerces each value before
 * storing it, and snapshot gives each bid request an independent copy to read.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.coercePubBidRequestExtra
import java.util.concurrent.ConcurrentHashMap

/**
 * Publisher-set bid request extras of one ad object, stored already coerced to JSON-safe values
 * ([coercePubBidRequestExtra]); a null or invalid value removes the key.
 */
internal class PubBidRequestExtras {

    private val logger = CXLogger.forComponent("PubBidRequestExtras")
    private val values = ConcurrentHashMap<String, Any>()

    operator fun set(key: String, value: Any?) {
        // A value coercePubBidRequestExtra rejects comes back null and so removes any earlier
        // value under that key.
        val coerced = value?.let { coercePubBidRequestExtra(key, it, logger) }
        if (coerced == null) values.remove(key) else values[key] = coerced
    }

    /** Copy of the current extras, read on each bid request. */
    fun snapshot(): Map<String, Any> = HashMap(values)
}
