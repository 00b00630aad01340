package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/** Short label for an ad format. */
internal fun AdType.label(): String = when (this) {
    // The `when` has no `else`, so adding an AdType subtype will not compile until it gets a label
    // here.
    AdType.AdView.Banner -> "Banner"
    AdType.AdView.MREC -> "MREC"
    AdType.Interstitial -> "Interstitial"
    AdType.AppOpen -> "App Open"
    AdType.Rewarded -> "Rewarded"
    AdType.Native -> "Native"
}

/** Short label for an ad unit's format (e.g. `MREC` vs `BANNER`). */
internal fun Config.AdUnit.formatLabel(): String = when (this) {
    is Config.AdUnit.AdView.Banner -> "BANNER"
    is Config.AdUnit.AdView.MREC -> "MREC"
    is Config.AdUnit.Interstitial -> "INTERSTITIAL"
    is Config.AdUnit.AppOpen -> "APP OPEN"
    is Config.AdUnit.Rewarded -> "REWARDED"
    is Config.AdUnit.Native -> "NATIVE"
}

/**
 * The app's version rendered as `appVersion (versionCode)` when both are
 * non-blank, otherwise whichever one is non-blank, or `null` when neither is.
 */
internal fun AppInfo.versionLabel(): String? {
    // Blank strings count as absent. "1.2" with "34" gives "1.2 (34)", "1.2" with "" gives "1.2",
    // and two blanks give null.
    val version = appVersion.takeIf { it.isNotBlank() }
    val code = versionCode.takeIf { it.isNotBlank() }
    return when {
        version != null && code != null -> "$version ($code)"
        version != null -> version
        else -> code
    }
}

/** Short English label for an adapter's init status. */
internal fun AdapterInitStatus.label(): String = when (this) {
    AdapterInitStatus.NotStarted -> "Not started"
    AdapterInitStatus.Initializing -> "Initializing"
    // Ready is shown as "Initialized", the same word the report uses for the SDK's own status.
    AdapterInitStatus.Ready -> "Initialized"
    AdapterInitStatus.Failed -> "Failed"
}
