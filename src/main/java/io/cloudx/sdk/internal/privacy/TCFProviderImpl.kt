/*
 * Reads the IAB TCF keys a CMP writes, from the preferences given by createIabSharedPreferences;
 * absent, blank or wrongly typed values become null, and numbers are accepted as an Int or a
 * numeric String.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

const val IABTCF_gdprApplies = "IABTCF_gdprApplies"
const val IABTCF_TCString = "IABTCF_TCString"
const val IABTCF_CmpSdkID = "IABTCF_CmpSdkID"

/** [TCFProvider] reading the TCF keys of the default SharedPreferences. */
internal class TCFProviderImpl(private val sharedPrefs: SharedPreferences) : TCFProvider {

    /**
     * A getString failure, e.g. a non-string value under the key, becomes null, as does a blank
     * string.
     */
    override fun tcString(): String? =
        runCatching { sharedPrefs.getString(IABTCF_TCString, null) }.getOrNull()?.takeIf { it.isNotBlank() }

    /** CMPs store 1/0 as an int; a string or boolean value is read too. */
    override fun gdprApplies(): Boolean? = when (val value = sharedPrefs.all[IABTCF_gdprApplies]) {
        is Int -> value == 1
        is Boolean -> value
        is String -> value.toIntOrNull()?.let { it == 1 }
        else -> null
    }

    /**
     * Read through all, since getInt would throw on a stored String; "abc" or a Boolean yields
     * null.
     */
    override fun cmpSdkId(): Int? = when (val value = sharedPrefs.all[IABTCF_CmpSdkID]) {
        is Int -> value
        is String -> value.toIntOrNull()
        else -> null
    }

    companion object {
        fun create(context: Context): TCFProviderImpl = TCFProviderImpl(context.createIabSharedPreferences())
    }
}
