/*
 * Runs as an androidx.startup initializer with no dependencies. It first touches process-start
 * state, then warms device signals and the HTTP host using the application context.
 */
package io.cloudx.sdk

import android.content.Context
import androidx.startup.Initializer
import io.cloudx.sdk.internal.CXDeviceSignalWarmUp
import io.cloudx.sdk.internal.CXProcessStart
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient

/** Process warmup at app startup: process start, device signals and HTTP host. */
public class CloudXStartupInitializer : Initializer<Unit> {
 override fun create(context: Context) {
 CXProcessStart.touch()
 val appContext = context.applicationContext
 CXDeviceSignalWarmUp.warmAll(appContext)
 CloudXHttpClient.prewarmUnifiedHost(appContext)
 }

 /**
  * An empty list means no other initializer has to run before this one.
  */
 override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
