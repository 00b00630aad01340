/*
 * Checks that Robolectric's application start has already run the SDK's startup initializers
 * before any test code runs. The application context and ContextProvider are set, a process start
 * time is recorded, and the HTTP client prewarmed the stub server's config host rather than the
 * production init URL. Nothing in the test triggers these steps, so a failure here points at the
 * startup path itself.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXProcessStart
import io.cloudx.sdk.internal.context.ContextProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.testutil.StubServerTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The application's start runs the SDK's startup initializers (androidx.startup provider). */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
class CloudXStartupWarmUpTest : StubServerTest() {

    @Test
    fun appStartRunsWarmUp() {
        assertSame(context.applicationContext, ApplicationContext())
        assertNotNull(ContextProvider.instance.context)
        assertNotNull(CXProcessStart.uptimeMillis)
        // The init host was prewarmed, and it is the stub's, not the placeholder's.
        assertTrue(CloudXHttpClient.isHostPrewarmed(server.configUrl))
        assertFalse(CloudXHttpClient.isHostPrewarmed(CXInitServer.Production.url))
    }
}
