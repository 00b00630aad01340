package io.cloudx.sdk.internal.util

import android.content.Context

/**
 * Creates an instance based on the [Context] on the first [get] call and returns the same instance on following calls.
 */
internal class ContextSingleton<T>(private val factory: (Context) -> T) {

    @Volatile
    private var instance: T? = null

    fun get(context: Context): T {
        return instance ?: synchronized(this) {
            // Checked again under the lock so two racing callers never both run the factory;
            // applicationContext avoids holding an Activity.
            instance ?: factory(context.applicationContext).also { instance = it }
        }
    }
}
