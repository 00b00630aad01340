/*
 * Tests the device's Build properties against fixed emulator markers to report whether the code
 * likely runs on a virtual device. The no-argument check reads seven Build fields and hands them
 * to the internal overload, which takes plain strings so the matching can run on any input. Every
 * match ignores case, and the first marker that matches returns true.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

// Simulator/virtual device detection.

object VirtualDeviceDetector {

    /**
     * Returns whether the current environment is very likely to be an Android emulator/virtual device.
     */
    fun isVirtualDevice(): Boolean {
        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        val device = Build.DEVICE
        val product = Build.PRODUCT
        val hardware = Build.HARDWARE

        return isVirtualDevice(
            fingerprint = fingerprint,
            model = model,
            manufacturer = manufacturer,
            brand = brand,
            device = device,
            product = product,
            hardware = hardware
        )
    }

    // Checks the given Build properties for known emulator markers.
    internal fun isVirtualDevice(
        fingerprint: String,
        model: String,
        manufacturer: String,
        brand: String,
        device: String,
        product: String,
        hardware: String
    ): Boolean {
        if (fingerprint.startsWith("generic", ignoreCase = true))
            return true
        if (model.contains("google_sdk", ignoreCase = true)
            || model.contains("Emulator", ignoreCase = true)
            || model.contains("Android SDK built for", ignoreCase = true)
            || model.contains("sdk_gphone", ignoreCase = true)
        )
            return true
        if (manufacturer.contains("Genymotion", ignoreCase = true))
            return true
        // Both brand and device must contain the marker: brand "generic" with device "x" does not
        // match here and falls through to the later checks.
        if (brand.contains("generic", ignoreCase = true) && device.contains("generic", ignoreCase = true))
            return true
        if (product.contains("google_sdk", ignoreCase = true)
            || product.contains("sdk_gphone", ignoreCase = true)
        )
            return true
        if (hardware.contains("goldfish", ignoreCase = true) || hardware.contains("ranchu", ignoreCase = true))
            return true
        // Reached only when no marker above matched.
        return false
    }
}
