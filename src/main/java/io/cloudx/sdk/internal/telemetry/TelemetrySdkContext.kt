/*
 * Collects app, SDK and device details into one immutable record and turns it into a JSON object
 * for telemetry. The companion `create` maps `AppInfo`, `DeviceInfo` and caller-supplied IDs into
 * the record. `toJson` then serializes it, dropping optional values that are empty or unset.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.deviceinfo.DeviceInfo
import org.json.JSONObject

/**
 * SDK and device context reported with telemetry.
 */
@Suppress("KDocMissingDocumentation")
internal data class TelemetrySdkContext(
    val appBundle: String,
    val appVersion: String,
    val appBuildNumber: String,
    val sdkVersion: String,
    val pluginVersion: String?,
    val deviceOS: String,
    val deviceCountry: String?,
    val deviceName: String,
    val deviceType: String,
    val osVersion: String,
    val deviceIFA: String,
    val deviceIFV: String?,
    val deviceLanguage: String?,
    val screenScale: Float,
    val isVirtualDevice: Boolean,
    val androidApiLevel: Int,
    val appDistribution: String?,
) {

    /**
     * Some keys are written every time, even when their value is blank: appBundle, sdkVersion,
     * deviceOS, deviceName, deviceType, osVersion, deviceIFA and isVirtualDevice. Nullable strings
     * and appVersion/appBuildNumber are left out when null or blank. The numeric fields are left
     * out unless they are positive. For example, screenScale 0f writes no key, while 2.0f writes
     * 2.0.
     */
    fun toJson(): JSONObject {
        val json = JSONObject().apply {
            put("appBundle", appBundle)
            if (appVersion.isNotBlank()) put("appVersion", appVersion)
            if (appBuildNumber.isNotBlank()) put("appBuildNumber", appBuildNumber)
            put("sdkVersion", sdkVersion)
            if (!pluginVersion.isNullOrBlank()) put("pluginVersion", pluginVersion)
            put("deviceOS", deviceOS)
            if (!deviceCountry.isNullOrBlank()) put("deviceCountry", deviceCountry)
            put("deviceName", deviceName)
            put("deviceType", deviceType)
            put("osVersion", osVersion)
            put("deviceIFA", deviceIFA)
            if (!deviceIFV.isNullOrBlank()) put("deviceIFV", deviceIFV)
            if (!deviceLanguage.isNullOrBlank()) put("deviceLanguage", deviceLanguage)
            // The explicit conversion stores a double through JSONObject's double overload instead
            // of a boxed Float.
            if (screenScale > 0f) put("screenScale", screenScale.toDouble())
            put("isVirtualDevice", isVirtualDevice)
            if (androidApiLevel > 0) put("androidApiLevel", androidApiLevel)
            if (!appDistribution.isNullOrBlank()) put("appDistribution", appDistribution)
        }
        return json
    }

    companion object {
        /**
         * deviceCountry is always null here, so JSON built from this path never contains it, and
         * deviceOS is fixed to "Android". The app set ID is stored as deviceIFV. deviceName joins
         * manufacturer and model with one space, so "M" and "X1" give "M X1". deviceType is
         * "tablet" only when isTablet is true, otherwise "phone".
         */
        fun create(
            appInfo: AppInfo,
            deviceInfo: DeviceInfo,
            advertisingId: String,
            sdkVersion: String,
            pluginVersion: String?,
            appSetId: String?,
            isVirtualDevice: Boolean,
            appDistribution: String?,
        ): TelemetrySdkContext = TelemetrySdkContext(
            appBundle = appInfo.packageName,
            appVersion = appInfo.appVersion,
            appBuildNumber = appInfo.versionCode,
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            deviceOS = "Android",
            deviceCountry = null,
            deviceName = "${deviceInfo.manufacturer} ${deviceInfo.model}",
            deviceType = if (deviceInfo.isTablet) "tablet" else "phone",
            osVersion = deviceInfo.osVersion,
            deviceIFA = advertisingId,
            deviceIFV = appSetId,
            deviceLanguage = deviceInfo.language,
            screenScale = deviceInfo.screenDensity,
            isVirtualDevice = isVirtualDevice,
            androidApiLevel = deviceInfo.apiLevel,
            appDistribution = appDistribution,
        )
    }
}
