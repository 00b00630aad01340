package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.consentSignals

/**
 * Builds the privacy rows shown in the debugger.
 *
 * The CMP row is always first. The manual user-consent flag is shown only when
 * no TCF consent exists. The "Do Not Sell" flag is always last.
 */
internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit
): List<DebuggerRow.Detail> = buildList {
    add(buildCmpRow(snapshot, onMissingConsentData))
    // With TCF consent the manual flag is left out, so the list has two rows instead of three.
    if (!snapshot.hasTcfConsent) {
        add(
            complianceRow(
                title = "Has User Consent",
                value = snapshot.manualHasUserConsent,
                emphasisWhen = false,
            )
        )
    }
    add(
        complianceRow(
            title = "\"Do Not Sell\"",
            value = snapshot.manualDoNotSell,
            emphasisWhen = true,
        )
    )
}

/**
 * A tri-state compliance flag: the value when it is set, "No value set" when it
 * isn't. A flag set to the [emphasisWhen] value is emphasized.
 */
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean) =
    DebuggerRow.Detail(
        title = title,
        value = value?.toString() ?: "No value set",
        emphasized = value == emphasisWhen,
    )

/**
 * The CMP row. When consent data exists the row names the CMP ("Unknown" if it
 * has no name) and lists the consent signals beneath it; otherwise its value is
 * "None", a warning is shown and tapping it calls [onMissingConsentData].
 */
internal fun buildCmpRow(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit
): DebuggerRow.Detail {
    val hasConsentData = snapshot.hasConsentData
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = if (hasConsentData) snapshot.cmpName ?: "Unknown" else "None",
        detail = consentSignals(snapshot),
        status = if (hasConsentData) null else DebuggerRow.Status.Warning,
        onClick = if (hasConsentData) null else onMissingConsentData,
    )
}

/**
 * The test mode row. A requested value applies only after an app restart. The
 * row is actionable only while nothing has been requested and test mode is not
 * already enabled; tapping it then calls [onRequest].
 */
internal fun buildTestModeRow(
    snapshot: DebuggerSnapshot,
    onRequest: () -> Unit
): DebuggerRow.Detail {
    val effective = snapshot.testModeEnabled
    val requested = snapshot.forceTestMode
    // Enabled test mode can't be switched off from here: the row is actionable only with no
    // request and test mode off.
    val actionable = requested == null && !effective
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = if (requested != null && requested != effective) "$requested (requested)" else effective.toString(),
        detail = when {
            // Any pending request wins over the tap hint, so once set the row stays non-actionable
            // until restart clears it.
            requested != null -> "Restart the app to apply"
            actionable -> "Tap to enable, then restart the app"
            else -> null
        },
        onClick = if (actionable) onRequest else null,
    )
}
