package io.cloudx.sdk.internal.privacy

/**
 * Resolve an effective GDPR consent signal from TCF + GPP inputs.
 *
 * - Returns `null` when no decodable consent signal is available.
 * - Otherwise derives consent from the decoded GPP/TCF flags.
 */
internal fun resolveIabGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): Boolean? {
    val gppSids = gppProvider.gppSid()
    // The EU GPP section takes precedence over the standalone TC string; if it fails to decode,
    // the TC string path is still tried.
    val hasEuSection = gppSids?.contains(2) == true
    if (hasEuSection) {
        val gpc = gppProvider.decodeGpp(GppTarget.EU_TCF)
        if (gpc != null) {
            return !gpc.requiresPiiRemoval()
        }
    }

    // The TC string is only used when GDPR is reported to apply; null or false skips it.
    if (tcfProvider.gdprApplies() == true) {
        val tcString = tcfProvider.tcString()
        if (!tcString.isNullOrBlank()) {
            val gpc = gppProvider.decodeTcString(tcString)
            if (gpc != null) {
                return !gpc.requiresPiiRemoval()
            }
        }
    }

    return null
}

/**
 * Determine "do not sell" from a US Privacy string.
 */
internal fun resolveIabUsPrivacyDoNotSell(usPrivacyProvider: USPrivacyProvider): Boolean? {
    val usp = usPrivacyProvider.usPrivacyString() ?: return null
    // The opt-out flag is the third character; e.g. "1YYN" gives true and "1-N-" gives null.
    if (usp.isBlank() || usp.length < 3) return null

    return when (usp[2]) {
        'Y', 'y' -> true
        'N', 'n' -> false
        else -> null
    }
}
