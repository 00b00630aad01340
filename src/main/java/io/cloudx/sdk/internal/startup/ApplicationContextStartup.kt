/*
 * Androidx Startup initializer that calls ApplicationContext with the Context it receives.
 */
package io.cloudx.sdk.internal.startup

import android.content.Context
import androidx.startup.Initializer
import io.cloudx.sdk.internal.ApplicationContext

internal class ApplicationContextStartup : Initializer<Unit> {

    override fun create(context: Context) {
        // The result is discarded.
        ApplicationContext(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // No prerequisites, so this initializer can run first.
        return emptyList()
    }
}
