/*
 * Gathers build constants, the isTablet resource, the default locale, screen density and carrier
 * data into a single DeviceInfo. Carrier values come from MobileCarrierProvider.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

/**
 * Computes device info once, on first access, and caches it.
 */
internal class DeviceInfoProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val carrierProvider: MobileCarrierProvider = MobileCarrierProvider.instance(appContext)
) {
    private val logger = CXLogger.forComponent("DeviceInfoProvider")

    private val cachedDeviceInfo: DeviceInfo by lazy { computeDeviceInfo() }

    fun getDeviceInfo(): DeviceInfo = cachedDeviceInfo

    private fun computeDeviceInfo(): DeviceInfo {
        // Stored carrier values are used first, so later launches skip the TelephonyManager
        // lookup; resolveAndPersist returns its in-memory result if this process already resolved
        // it.
        val carrierData = carrierProvider.persistedOrNull() ?: carrierProvider.resolveAndPersist()
        // Locale and density are captured on first access only, so later locale or display changes
        // are not reflected in the cached object.
        return DeviceInfo(
            manufacturer = buildInfo.manufacturer,
            model = buildInfo.model,
            hwVersion = buildInfo.hardware,
            isTablet = appContext.resources.getBoolean(R.bool.isTablet),
            os = "android",
            osVersion = buildInfo.versionRelease,
            apiLevel = buildInfo.sdkInt,
            language = Locale.getDefault().toLanguageTag(),
            mobileCarrier = carrierData.carrier,
            mccmnc = carrierData.mccmnc,
            screenDensity = appContext.resources.displayMetrics.density
        )
    }

    companion object {

        private val singleton = ContextSingleton { context ->
            DeviceInfoProvider(context, BuildInfoProvider())
        }

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}
