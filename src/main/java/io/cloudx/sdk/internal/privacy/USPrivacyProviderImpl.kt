/*
 * Reads the IAB US Privacy string from the preferences given by createIabSharedPreferences,
 * mapping absent, blank or unreadable values to null.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

const val IABUSPrivacy_String = "IABUSPrivacy_String"

/** [USPrivacyProvider] reading the US Privacy string of the default SharedPreferences. */
internal class USPrivacyProviderImpl(private val sharedPrefs: SharedPreferences) : USPrivacyProvider {

    /**
     * runCatching turns a non-string value under the key into null instead of an exception.
     */
    override fun usPrivacyString(): String? =
        runCatching { sharedPrefs.getString(IABUSPrivacy_String, null) }.getOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        fun create(context: Context): USPrivacyProviderImpl = USPrivacyProviderImpl(context.createIabSharedPreferences())
    }
}
