/*
 * Assembles what a Nefta init call sends: a flat map of header strings and a nested JSON request
 * body. Both methods read app info from the same provider, so the bundle and app version match
 * between headers and body. The body also gathers device, screen, advertising-id, connection and
 * time-zone data. Every provider defaults to the one returned by its instance(context) but can be
 * passed in, and the class keeps no state between calls.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.util.toInt
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone

/**
 * Builds Nefta request headers and init request payload.
 */
internal class CXNeftaRequestProvider(
    context: Context,
    private val country: String? = null,
    private val sdkVersion: String = "4.7.0",
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context)
) {

    /**
     * Returns the same five keys on every call, with nuid passed through unchanged and the
     * platform fixed to "android".
     */
    suspend fun buildHeaders(nuid: String): Map<String, String> {
        val appInfo = appInfoProvider.getAppInfo()

        return mapOf(
            "nefta-sdk-version" to sdkVersion,
            "nefta-sdk-platform" to "android",
            "nefta-sdk-bundle" to appInfo.packageName,
            "nefta-sdk-app-version" to appInfo.appVersion,
            "nefta-sdk-nuid" to nuid
        )
    }

    /**
     * nuid and sessionId go unchanged into the top level, while device and user_geo are built as
     * nested objects and attached after they are filled.
     */
    suspend fun buildInitRequest(nuid: String, sessionId: Int): JSONObject {
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        val advertisingIdData = advertisingIdProvider.getAdvertisingId()
        // One limit-ad-tracking flag, converted to an int, is written to both "dnt" and "lmt".
        val lmtFlag = advertisingIdData.isLimitAdTrackingEnabled.toInt()

        val requestJson = JSONObject()
        requestJson.put("nuid", nuid)
        requestJson.put("session_id", sessionId)
        requestJson.put("app_bundle", appInfo.packageName)
        requestJson.put("app_platform", "android")
        requestJson.put("app_version", appInfo.appVersion)
        requestJson.put("sdk_version", sdkVersion)

        val deviceJson = JSONObject()
        deviceJson.put("dnt", lmtFlag)
        deviceJson.put("lmt", lmtFlag)
        deviceJson.put("ua", userAgentProvider.userAgentOrFallback())
        deviceJson.put("devicetype", deviceInfo.toOrtbDeviceType())
        deviceJson.put("make", deviceInfo.manufacturer)
        deviceJson.put("model", deviceInfo.model)
        deviceJson.put("os", deviceInfo.os)
        deviceJson.put("osv", deviceInfo.osVersion)
        deviceJson.put("hwv", deviceInfo.hwVersion)
        deviceJson.put("h", screenInfo.heightPx)
        deviceJson.put("w", screenInfo.widthPx)
        deviceJson.put("ppi", screenInfo.densityDpi)
        deviceJson.put("pxratio", screenInfo.density)
        deviceJson.put("langb", deviceInfo.language)
        deviceJson.put("carrier", deviceInfo.mobileCarrier)
        // mccmnc is left out of the request when it is empty, rather than sent as an empty string.
        if (deviceInfo.mccmnc.isNotEmpty()) {
            deviceJson.put("mccmnc", deviceInfo.mccmnc)
        }
        // When no connection info is available, a null type is passed to toOrtbConnectionType.
        deviceJson.put("connectiontype", connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType())
        deviceJson.put("ifa", advertisingIdData.advertisingId)
        requestJson.put("device", deviceJson)

        val userGeoJson = JSONObject()
        // Country is added only when it is non-null and non-blank, so a value such as "  " is
        // skipped.
        country?.let {
            if (it.isNotBlank()) {
                userGeoJson.put("country", it)
            }
        }
        // The offset for the current instant includes daylight saving, and integer division turns
        // milliseconds into minutes: 19,800,000 ms (UTC+5:30) gives 330, and -18,000,000 ms gives
        // -300.
        val timeZoneOffsetMinutes = TimeZone.getDefault().getOffset(Date().time) / 60_000
        userGeoJson.put("utcoffset", timeZoneOffsetMinutes)
        requestJson.put("user_geo", userGeoJson)

        return requestJson
    }
}
