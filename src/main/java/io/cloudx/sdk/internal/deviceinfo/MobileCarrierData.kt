/*
 * Carrier name plus an MCC-MNC code joined by a hyphen.
 */
package io.cloudx.sdk.internal.deviceinfo

internal data class MobileCarrierData(
    val carrier: String,
    val mccmnc: String
)
