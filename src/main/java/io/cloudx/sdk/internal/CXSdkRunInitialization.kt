/*
 * Runs SDK initialization on the application context: a caller passing claimedInit true performs
 * it while holding initMutex, and any other caller is routed to awaiting or restarting it instead.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import kotlinx.coroutines.sync.withLock

internal suspend fun CXSdk.runInitialization(
    claimedInit: Boolean,
    context: Context,
    configuration: CloudXInitializationConfiguration,
    listener: CloudXInitializationListener,
) {
    if (claimedInit) {
        // Holding initMutex keeps two performInitialization runs from overlapping on the same
        // CXSdk.
        initMutex.withLock {
            performInitialization(context.applicationContext, configuration, listener)
        }
    } else {
        awaitOrRestartInitialization(context.applicationContext, configuration, listener)
    }
}
