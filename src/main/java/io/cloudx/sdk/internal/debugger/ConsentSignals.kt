package io.cloudx.sdk.internal.debugger

/**
 * The consent and privacy signals present in the debugger snapshot.
 *
 * Returns `null` when there are no consent signals, so callers can hide the row;
 * otherwise the present signals joined with " + " (e.g. `TCF v2 + GPP (SID 2, 6)`).
 */
internal fun consentSignals(snapshot: DebuggerSnapshot): String? =
    buildList {
        if (snapshot.hasTcfConsent) {
            add("TCF v2")
        }
        if (snapshot.hasGppData) {
            // An empty section-id list is treated like null, so the row reads "GPP (no section
            // ids)" and never "GPP (SID )".
            val ids = snapshot.gppSectionIds?.takeIf { it.isNotEmpty() }
            add(
                if (ids != null) "GPP (SID ${ids.joinToString(", ")})" else "GPP (no section ids)",
            )
        }
    }.takeIf { it.isNotEmpty() }?.joinToString(" + ")
