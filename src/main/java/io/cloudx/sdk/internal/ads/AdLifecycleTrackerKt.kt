@file:JvmName("AdLifecycleTrackerKt")

package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

/**
 * The snake_case key wins when both keys hold non-blank values.
 */
internal fun Bundle.tryExtractCreativeId(): String? =
    getString("creative_id")?.takeIf { it.isNotBlank() }
        ?: getString("creativeId")?.takeIf { it.isNotBlank() }

/** Maps the precision type: 0=undefined, 1=estimated, 2=publisher_defined, 3=exact. */
internal fun Bundle.toPrecisionToken(): String = when (getInt("precisionType", 0)) {
    // Any value outside 1 to 3, or a missing key, maps to "undefined".
    1 -> "estimated"
    2 -> "publisher_defined"
    3 -> "exact"
    else -> "undefined"
}

/**
 * ILRD convention: `valueMicros` are micros of [currencyCode]. We report in USD, so
 * the SDK assumes currency == USD (log when it isn't; no conversion).
 */
internal fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    if (!containsKey("valueMicros")) return null
    val micros = getLong("valueMicros")
    val currency = getString("currencyCode")
    // Only a non-blank currency other than "USD" logs a warning, and the match is case-sensitive.
    if (!currency.isNullOrBlank() && currency != "USD") {
        logger.w("ILRD currency $currency != USD; using raw micros without conversion")
    }
    // Micros are divided by 1,000,000 to get currency units, so 2,500 becomes 0.0025. The currency
    // is not converted.
    return micros / 1_000_000.0
}
