package io.cloudx.sdk.testutil

import android.app.Application
import android.content.Context
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.stub.server.StubAdServer

/**
 * Test application: points the SDK's init server at the shared stand-in ad server before the
 * androidx.startup initializers run (they run after attachBaseContext, before onCreate), so the
 * warm-up's host prewarm goes to the stub and never to a placeholder host.
 */
class StubServerTestApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        SharedStubServer.pointSdkAtStub()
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
    private lateinit var defaultHandlers: Map<String, (io.cloudx.stub.server.RecordedRequest) -> io.cloudx.stub.server.StubResponse>

    val server: StubAdServer by lazy {
        StubAdServer().also {
            it.start()
            defaultHandlers = HashMap(it.handlers)
        }
    }

    fun pointSdkAtStub() {
        CXDebugConfig.initServer = CXInitServer.Custom(server.configUrl)
    }

    /** Clears recorded requests and restores the handlers registered at construction. */
    fun reset() {
        server.requests.clear()
        server.handlers.clear()
        server.handlers.putAll(defaultHandlers)
    }
}
