/*
 * Keeps one User-Agent string in a private SharedPreferences file: write saves it without
 * blocking, and read returns null for a missing or blank value.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences

/** [UserAgentStore] backed by SharedPreferences, stored in the SDK's own
 *  `cloudx_user_agent` preference file.
 *
 *  @suppress */
internal class SharedPreferencesUserAgentStore(private val context: Context) : UserAgentStore {

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A blank stored value reads back as null, the same as a missing entry.
     */
    override fun read(): String? = prefs.getString(KEY_USER_AGENT, null)?.takeIf { it.isNotBlank() }

    override fun write(userAgent: String) {
        // apply() updates memory at once and writes to disk later, so an immediate read sees the
        // new value.
        prefs.edit().putString(KEY_USER_AGENT, userAgent).apply()
    }

    private companion object {
        const val PREFS_NAME = "cloudx_user_agent"
        const val KEY_USER_AGENT = "webview_user_agent"
    }
}
