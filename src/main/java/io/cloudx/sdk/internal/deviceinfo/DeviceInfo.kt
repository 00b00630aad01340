/*
 * Plain value holder for hardware, OS, locale, carrier and screen-density values, filled in by
 * DeviceInfoProvider.
 */
package io.cloudx.sdk.internal.deviceinfo

internal data class DeviceInfo(

    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val isTablet: Boolean,

    val os: String,
    val osVersion: String,
    val apiLevel: Int,

    val language: String,

    val mobileCarrier: String,
    val mccmnc: String,

    val screenDensity: Float
)
