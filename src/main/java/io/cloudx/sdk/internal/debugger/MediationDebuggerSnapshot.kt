package io.cloudx.sdk.internal.debugger

import android.content.Context

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.GPPProvider
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.TCFProvider

import java.util.concurrent.CancellationException

/**
 * Reads process-global state and folds it through [MediationDebugger.builder]. Returns null when
 * the SDK is not yet initialized or has no SDK context. A failure to read the app info is logged
 * and reported as a missing app info; CancellationException is rethrown so structured concurrency
 * holds.
 */
internal suspend fun buildSnapshot(context: Context): DebuggerSnapshot? {
    val initialized = MediationDebugger.getCurrentState() as? InitializationState.Initialized
        ?: return null
    // An Initialized state without an SDK context yields no snapshot, the same as not being
    // initialized.
    val sdkContext = initialized.sdkContext ?: return null
    val installedDescriptors = AdapterMetadataResolver.instance.resolve()
    val appInfo = try {
        AppInfoProvider.instance(context.applicationContext).getAppInfo()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        MediationDebugger.logger.w("App info unavailable", e)
        // A missing app info does not stop the snapshot. The builder receives null, and the rest
        // of the state is still reported.
        null
    }
    val testModeStore = DebuggerTestModeStore.instance(context.applicationContext)
    val tcf = TCFProvider.instance(context.applicationContext)
    val gpp = GPPProvider.instance(context.applicationContext)
    // The consent flags record only whether a TCF or GPP string is present, not what it grants.
    // Logging counts as enabled only at VERBOSE, so any other level reports false.
    return MediationDebugger.builder.build(
        config = sdkContext.config,
        readiness = sdkContext.adapterReadiness,
        factories = sdkContext.adapterFactories,
        pluginVersion = sdkContext.pluginVersion,
        installedAdapters = installedDescriptors,
        appInfo = appInfo,
        cmpSdkId = tcf.cmpSdkId(),
        hasTcData = tcf.tcString() != null,
        hasGppData = gpp.gppString() != null,
        gppSectionIds = gpp.gppSid(),
        manualHasUserConsent = ManualPrivacyState.hasUserConsent,
        manualDoNotSell = ManualPrivacyState.isDoNotSell,
        verboseLogging = CXLogger.minLogLevel == CloudXLogLevel.VERBOSE,
        forceTestMode = testModeStore.peek(),
    )
}
