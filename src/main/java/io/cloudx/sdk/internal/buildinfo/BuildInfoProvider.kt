package io.cloudx.sdk.internal.buildinfo

/**
 * Provides build and version information for both device and internal components.
 * Abstracts Build constants and compile-time versioning.
 *
 * Device properties: sdkInt, manufacturer, model, etc.
 * Component versions: adapterApiVersion, SDK version code, etc.
 */
internal interface BuildInfoProvider {
    /** Current device API level (Build.VERSION.SDK_INT) */
    val sdkInt: Int
    /** Device manufacturer (Build.MANUFACTURER) */
    val manufacturer: String
    /** Device model (Build.MODEL) */
    val model: String
    /** Device hardware name (Build.HARDWARE) */
    val hardware: String
    /** Android version string (Build.VERSION.RELEASE) */
    val versionRelease: String
    /** Integer API version for compatibility checks */
    val adapterApiVersion: Int
    /** Integer API version for compatibility checks */
    val mediatorApiVersion: Int
    /** SDK version name */
    val sdkVersion: String
    /**
     * Integer form of sdkVersion; the default implementation encodes "4.7.0" as 4007000, three
     * digits each for minor and patch.
     */
    val sdkVersionCode: Int

    /** Android 7.0 (Nougat, API 24)+ */
    fun isAtLeastNougat(): Boolean = sdkInt >= 24
    /** Android 11.0 (R, API 30)+ */
    fun isAtLeastR(): Boolean = sdkInt >= 30
    /** Android 13.0 (Tiramisu, API 33)+ */
    fun isAtLeastTiramisu(): Boolean = sdkInt >= 33
}
