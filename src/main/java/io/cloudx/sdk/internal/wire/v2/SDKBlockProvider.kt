/*
 * Assembles the SDK block of device and app facts for outgoing requests, splitting its fields into
 * two groups. Facts that should not change while the process runs are read once by buildStable,
 * held in a Stable snapshot, and reused on every later create call. Other values are read fresh on
 * each create call: user agent, connection type, WebView version, UTC offset and the two uptime
 * clocks. Every provider and clock comes in through the constructor, so callers can replace any of
 * them.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appinfo.InstallSourceProvider
import io.cloudx.sdk.internal.buildinfo.VirtualDeviceDetector
import io.cloudx.sdk.internal.common.service.AppUptime
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import java.util.Date
import java.util.TimeZone

/**
 * Builds [SDKBlock] from device/app info providers and installer source.
 *
 * Static fields ([appBundle], [androidApiLevel], [isVirtualDevice],
 * [deviceCarrier], and other immutable-while-alive values) are cached on first
 * [create] call and reused on subsequent requests.
 *
 * No UI or consent-engine dependencies. This is a wire-layer component.
 */
internal class SDKBlockProvider(
    private val context: Context,
    /**
     * Public SDK version.
     */
    private val sdkVersion: String = "4.7.0",
    private val pluginVersion: String? = null,
    appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    webViewInfoProvider: WebViewInfoProvider = WebViewInfoProvider.instance(context),
    installSourceProvider: InstallSourceProvider = InstallSourceProvider.instance(context),
    isVirtualDevice: () -> Boolean = VirtualDeviceDetector::isVirtualDevice,
    private val utcOffsetMinutes: () -> Int = { TimeZone.getDefault().getOffset(Date().time) / 60_000 },
    private val appUptimeMs: () -> Long = AppUptime::millis,
    private val appUptimeWallMs: () -> Long = AppUptime::wallMillis,
) {

    // Kept as properties so that both create and buildStable can reach the providers after
    // construction.
    private val appInfoProvider = appInfoProvider
    private val deviceInfoProvider = deviceInfoProvider
    private val screenInfoProvider = screenInfoProvider
    private val connectionInfoProvider = connectionInfoProvider
    private val userAgentProvider = userAgentProvider
    private val webViewInfoProvider = webViewInfoProvider
    private val installSourceProvider = installSourceProvider
    private val isVirtualDevice = isVirtualDevice

    // Stays null until the first create call finishes buildStable. Volatile makes the stored
    // snapshot visible to every thread that calls create afterwards.
    @Volatile
    private var stable: Stable? = null

    // The snapshot is filled without a lock. Two calls that both find it null will each run
    // buildStable, and the later write replaces the earlier one. The snapshot is never refreshed,
    // so a changed carrier or screen size stays hidden until a new provider is made.
    suspend fun create(): SDKBlock {
        val s = stable ?: buildStable().also { stable = it }
        // geoUtcoffset is the default zone's offset at this moment, in whole minutes, so daylight
        // saving is applied. For example, +5:30 gives 19,800,000 ms / 60,000 = 330. If the
        // provider has no connection info, the safe call yields a null type, and that null is
        // passed to toOrtbConnectionType.
        return SDKBlock(
            appBundle = s.appBundle,
            appVersion = s.appVersion,
            appBuildNumber = s.appBuildNumber,
            appDistribution = s.appDistribution,
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            deviceOS = s.deviceOS,
            osVersion = s.osVersion,
            deviceMake = s.deviceMake,
            deviceModel = s.deviceModel,
            deviceType = s.deviceType,
            deviceLanguage = s.deviceLanguage,
            deviceUA = userAgentProvider.userAgentOrFallback(),
            deviceScreenW = s.deviceScreenW,
            deviceScreenH = s.deviceScreenH,
            devicePPI = s.devicePPI,
            screenScale = s.screenScale,
            deviceConnectionType = connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType(),
            deviceCarrier = s.deviceCarrier,
            isVirtualDevice = s.isVirtualDevice,
            androidApiLevel = s.androidApiLevel,
            // Live per-request
            androidWebViewVersion = webViewInfoProvider.versionOrNull(),
            geoUtcoffset = utcOffsetMinutes(),
            appUptimeMs = appUptimeMs(),
            appUptimeWallMs = appUptimeWallMs(),
        )
    }

    // Runs the suspend providers one after another, and the virtual-device check runs only once.
    // Blank versionCode and blank carrier strings become null, so an empty value is sent as
    // absent. deviceType is reduced to either "tablet" or "phone". Screen density is widened to
    // Double, so 2.75f becomes 2.75.
    private suspend fun buildStable(): Stable {
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        return Stable(
            appBundle = appInfo.packageName,
            appVersion = appInfo.appVersion,
            appBuildNumber = appInfo.versionCode.takeIf { it.isNotBlank() },
            appDistribution = installSourceProvider.getInstallerPackage(),
            deviceOS = deviceInfo.os,
            osVersion = deviceInfo.osVersion,
            deviceMake = deviceInfo.manufacturer,
            deviceModel = deviceInfo.model,
            deviceType = if (deviceInfo.isTablet) "tablet" else "phone",
            deviceLanguage = deviceInfo.language,
            deviceScreenW = screenInfo.widthPx,
            deviceScreenH = screenInfo.heightPx,
            devicePPI = screenInfo.densityDpi,
            screenScale = screenInfo.density.toDouble(),
            deviceCarrier = deviceInfo.mobileCarrier.takeIf { it.isNotBlank() },
            isVirtualDevice = isVirtualDevice(),
            androidApiLevel = deviceInfo.apiLevel,
        )
    }

    // Immutable holder for the values cached for this provider's lifetime. Nullable fields mark
    // values that buildStable may leave absent.
    private class Stable(
        val appBundle: String,
        val appVersion: String,
        val appBuildNumber: String?,
        val appDistribution: String?,
        val deviceOS: String,
        val osVersion: String,
        val deviceMake: String,
        val deviceModel: String,
        val deviceType: String,
        val deviceLanguage: String,
        val deviceScreenW: Int,
        val deviceScreenH: Int,
        val devicePPI: Int,
        val screenScale: Double,
        val deviceCarrier: String?,
        val isVirtualDevice: Boolean,
        val androidApiLevel: Int,
    )
}
