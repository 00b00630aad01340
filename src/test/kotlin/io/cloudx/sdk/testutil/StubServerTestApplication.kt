/*
 * Gives every Robolectric test a fresh app start pointed at the stub. `attachBaseContext` sets the
 * SDK's init server and debug interceptor before anything else runs, and this is also the first
 * access that starts the shared server. `onCreate` then clears androidx.startup's singleton and
 * the client's prewarmed hosts, and runs the startup provider by hand, so the SDK's startup
 * initializers run again against the stub. `SharedStubServer` owns the single server and the
 * per-test reset of its handlers and records.
 */
package io.cloudx.sdk.testutil

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.stub.server.StubAdServer

/**
 * Test application (set for every test in robolectric.properties): points the SDK's init server
 * at the shared stand-in ad server in attachBaseContext, then starts the manifest's androidx.startup
 * provider as the platform does at process start. Robolectric 4.18 does not install manifest
 * providers itself, and it keeps androidx.startup's singleton (and the prewarmed hosts) across
 * tests, so both are reset here to give every test a fresh app start. The warm-up's host prewarm
 * thus goes to the stub.
 */
class StubServerTestApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Done before `onCreate` and before the provider runs, so every startup initializer
        // already sees the stub's URL and interceptor.
        SharedStubServer.pointSdkAtStub()
    }

    override fun onCreate() {
        // Clears `AppInitializer`'s private static singleton by reflection. The next `getInstance`
        // then builds a new one and runs the initializers again, instead of treating them as done
        // from an earlier test.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        CloudXHttpClient.resetPrewarmedHostsForTest()
        // The startup initializers are declared as meta-data on the provider's manifest entry, so
        // the meta-data must be requested for the provider to find them.
        val info = packageManager.getProviderInfo(
            ComponentName(this, InitializationProvider::class.java),
            PackageManager.GET_META_DATA,
        )
        // `attachInfo` calls the provider's `onCreate`, which discovers and runs the initializers.
        InitializationProvider().attachInfo(this, info)
        // `super.onCreate()` comes last, matching the platform's order of providers before
        // `Application.onCreate`.
        super.onCreate()
    }
}

/**
 * One stand-in ad server per Robolectric sandbox, started on first use. It has to exist when the
 * application starts, before any test class or rule code runs, so it is not per test class;
 * [reset] gives each test a clean record and the default handlers.
 */
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
object SharedStubServer {
    /**
     * Filled inside the `lazy` block. `reset()` touches `server` first, which forces that block to
     * run before this field is read.
     */
    private lateinit var defaultHandlers: Map<String, (io.cloudx.stub.server.RecordedRequest) -> io.cloudx.stub.server.StubResponse>

    /**
     * Kotlin's default `lazy` is synchronized, so only one server is started even if several
     * threads ask at once.
     */
    val server: StubAdServer by lazy {
        StubAdServer().also {
            it.start()
            // Copied into a new map, so later changes to `it.handlers` leave the defaults
            // untouched.
            defaultHandlers = HashMap(it.handlers)
        }
    }

    fun pointSdkAtStub() {
        // Init requests go to the stub's config URL.
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
        // The HTTP client is built once per sandbox, by whichever test app starts first.
        CXDebugConfig.debugHttpInterceptors = listOf(io.cloudx.sdk.internal.renderer.StubMediaHostInterceptor)
    }

    /** Clears recorded requests and restores the handlers registered at construction. */
    fun reset() {
        // Clearing and then restoring drops every handler a test added or replaced, and brings
        // back the original ones.
        server.requests.clear()
        server.handlers.clear()
        server.handlers.putAll(defaultHandlers)
    }
}
