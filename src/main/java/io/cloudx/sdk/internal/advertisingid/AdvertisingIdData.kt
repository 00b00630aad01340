/*
 * Value object holding an advertising ID and its limit-ad-tracking flag.
 */
package io.cloudx.sdk.internal.advertisingid

data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean
)
