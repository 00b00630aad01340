/*
 * Converts a revenue Bundle into a RealizedRevenue and overlays it on an ad by copying every other
 * field into a new CloudXAdDto; a null result leaves the ad unchanged.
 */
package io.cloudx.sdk.internal

import android.os.Bundle
import io.cloudx.sdk.CloudXAd

private const val MICROS_PER_USD = 1_000_000.0

internal fun Bundle?.toRealizedRevenue(): RealizedRevenue? {
    if (this == null) {
        return null
    }

    val currencyCode = getString("currencyCode")
    // A missing or blank currency counts as USD; any other code yields null.
    if (!currencyCode.isNullOrBlank() && !currencyCode.equals("USD", ignoreCase = true)) {
        return null
    }

    val valueMicros = (get("valueMicros") as? Number)?.toDouble() ?: return null
    // For example, 1_500_000 micros gives 1.5 USD; NaN, infinite or negative results yield null.
    val revenueUsd = valueMicros / MICROS_PER_USD
    if (!revenueUsd.isFinite() || revenueUsd < 0.0) {
        return null
    }

    return RealizedRevenue(
        revenueUsd = revenueUsd,
        precision = toPrecisionToken(),
    )
}

internal fun Bundle.toPrecisionToken(): String {
    // An unknown or absent precisionType falls back to undefined.
    return when (getInt("precisionType", 0)) {
        1 -> "estimated"
        2 -> "publisher_defined"
        3 -> "exact"
        else -> "undefined"
    }
}

internal fun CloudXAd.withRealizedRevenue(realized: RealizedRevenue?): CloudXAd {
    if (realized == null) {
        return this
    }

    return CloudXAdDto(
        adFormat = adFormat,
        adUnitId = adUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = realized.revenueUsd,
        revenuePrecision = realized.precision,
        nativeAd = nativeAd,
        adValues = adValues,
    )
}
