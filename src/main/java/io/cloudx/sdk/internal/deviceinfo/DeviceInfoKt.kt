@file:JvmName("DeviceInfoKt")

package io.cloudx.sdk.internal.deviceinfo

/**
 * Converts [isTablet] to OpenRTB device type code.
 *
 * @return 4 for phone, 5 for tablet
 */
internal fun DeviceInfo.toOrtbDeviceType(): Int {
    // Only two codes are produced, so a device that is not flagged as a tablet always reports 4.
    return if (isTablet) 5 else 4
}
