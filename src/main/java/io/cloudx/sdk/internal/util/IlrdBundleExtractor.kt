/*
 * Converts a Bundle's valueMicros revenue to whole units, returning null when the key is absent.
 */
package io.cloudx.sdk.internal.util

import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

internal fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    if (!containsKey("valueMicros")) return null
    val micros = getLong("valueMicros")
    val currency = getString("currencyCode")
    if (!currency.isNullOrBlank() && currency != "USD") {
        logger.w("ILRD currency $currency != USD; using raw micros without conversion")
    }
    // Example: 2500000 micros becomes 2.5; non-USD amounts stay unconverted.
    return micros / 1_000_000.0
}
