package io.cloudx.sdk.internal

import android.content.Context

@Volatile
private lateinit var applicationContext: Context

// Stores the application context when one is given and returns the stored one.
@Suppress("FunctionName")
internal fun ApplicationContext(context: Context? = null): Context {
    // Reading before any call with a non-null context throws UninitializedPropertyAccessException.
    if (context == null) {
        return applicationContext
    } else {
        // Stores the application context, never the given one, so an activity passed in is not
        // retained.
        applicationContext = context.applicationContext
        return applicationContext
    }
}
