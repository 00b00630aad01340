package io.cloudx.sdk.internal.privacy

import android.content.Context

/**
 * Delegates the three provider interfaces, so callers get raw values and the resolve helpers from
 * one object.
 */
class PrivacyService internal constructor(
    context: Context,
    tcfProvider: TCFProvider = TCFProvider.Companion.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.Companion.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.Companion.instance(context),
) : TCFProvider by tcfProvider, USPrivacyProvider by usPrivacyProvider, GPPProvider by gppProvider {

    /**
     * GPP with auto-wrap: returns GPP string if available,
     * otherwise wraps a non-blank legacy TCF string as DBABMA~{tcString}.
     */
    fun resolveGppString(): String? =
        gppString() ?: tcString()?.takeIf { it.isNotBlank() }?.let { "DBABMA~$it" }

    /** GPP SIDs: returns the provider's SIDs if available, otherwise [2] if a non-blank legacy TCF string is present. */
    fun resolveGppSid(): List<Int>? =
        gppSid() ?: tcString()?.takeIf { it.isNotBlank() }?.let { listOf(2) }

    /** US Privacy string (pass as-is from provider). */
    fun resolveUsPrivacyString(): String? = usPrivacyString()
}
