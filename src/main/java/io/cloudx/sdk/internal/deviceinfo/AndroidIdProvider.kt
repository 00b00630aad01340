/*
 * Reads the device's ANDROID_ID from Settings.Secure once, on first request, and returns that same
 * string afterwards; instance() hands out the object held by a ContextSingleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.util.ContextSingleton

@SuppressLint("HardwareIds")
internal class AndroidIdProvider(
    private val context: Context
) {
    private val cachedAndroidId by lazy {
        // A null lookup is stored as an empty string, so getAndroidId never returns null.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun getAndroidId(): String = cachedAndroidId

    companion object {
        private val singleton = ContextSingleton { context ->
            AndroidIdProvider(context)
        }

        fun instance(context: Context): AndroidIdProvider =
            singleton.get(context)
    }
}
