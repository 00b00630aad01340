/*
 * Androidx Startup initializer that reads ActivityLifecycleService.instance during app startup.
 */
package io.cloudx.sdk.internal.startup

import android.content.Context
import androidx.startup.Initializer
import io.cloudx.sdk.internal.common.service.ActivityLifecycleService

internal class ActivityLifecycleServiceStartup : Initializer<Unit> {

    override fun create(context: Context) {
        // The value read here is discarded.
        ActivityLifecycleService.instance
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Makes androidx Startup run ApplicationContextStartup before this one.
        return listOf(ApplicationContextStartup::class.java)
    }
}
