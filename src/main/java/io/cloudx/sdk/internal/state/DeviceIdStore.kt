/*
 * Wraps one private SharedPreferences file with string and boolean get and put, shared per process
 * through a ContextSingleton. Writes use apply(), so the in-memory preferences change at once and
 * disk is written asynchronously; a read straight after a put already sees the new value.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Persisted device and app identifiers (advertising id, app set id, carrier, app info, install
 * id), kept in one private preferences file so they survive process restarts.
 */
internal class DeviceIdStore(private val prefs: SharedPreferences) {

    fun contains(key: String): Boolean = prefs.contains(key)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Per SharedPreferences.Editor, a null value removes the key.
     */
    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_device_id_store"

        /**
         * The application context is used, so the singleton never holds on to an Activity.
         */
        private val singleton = ContextSingleton { context ->
            DeviceIdStore(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}
