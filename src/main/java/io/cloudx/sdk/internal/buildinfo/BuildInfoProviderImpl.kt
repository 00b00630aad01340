package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/**
 * Android production implementation of [BuildInfoProvider].
 * Reads device properties from the standard Build/SDK_INT constants.
 *
 * Internal component versions are fixed values.
 */
internal class BuildInfoProviderImpl : BuildInfoProvider {

    /**
     * Each property is a getter, so values are read from Build on every access rather than cached
     * at construction.
     */
    override val sdkInt: Int get() = Build.VERSION.SDK_INT
    override val manufacturer: String get() = Build.MANUFACTURER
    override val model: String get() = Build.MODEL
    override val hardware: String get() = Build.HARDWARE
    override val versionRelease: String get() = Build.VERSION.RELEASE

    /**
     * Fixed at 1 in this implementation; both API versions are constants, not read from the
     * device.
     */
    override val adapterApiVersion: Int get() = 1
    override val mediatorApiVersion: Int get() = 1

    override val sdkVersion: String get() = "4.7.0"
    override val sdkVersionCode: Int get() = 4007000

}
