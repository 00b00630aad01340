/*
 * Gives every test one lifecycle. `@Before` clears the shared server's record and points the SDK's
 * config at it. A test calls `initialize`, which blocks until the init listener answers. `@After`
 * deinitializes the SDK. The server is one per sandbox (`SharedStubServer`), so the per-test reset
 * is what keeps one test's handlers and requests out of the next.
 */
package io.cloudx.sdk.testutil

import android.content.Context
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.stub.server.StubAdServer
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base for tests that run the SDK against the stand-in ad server: each test starts with the SDK
 * pointed at [server] (recorded requests cleared; the prewarm's HEAD may still arrive, so filter
 * by method) and ends with the SDK deinitialized.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StubServerTestApplication::class)
@OptIn(CXInternalTestingApi::class)
@Suppress("DEPRECATION")
abstract class StubServerTest {

    /**
     * Every read returns the same shared instance; the first read anywhere starts it.
     */
    protected val server: StubAdServer get() = SharedStubServer.server
    protected val context: Context get() = RuntimeEnvironment.getApplication()

    /** What the init listener heard: exactly one of the two is set. */
    data class InitOutcome(val configuration: CloudXSdkConfiguration?, val error: CloudXError?)

    @Before
    fun pointSdkAtStub() {
        // Reset comes first, so a handler changed by the previous test is gone before the SDK is
        // pointed at the server again.
        SharedStubServer.reset()
        SharedStubServer.pointSdkAtStub()
    }

    @After
    fun deinitializeSdk() {
        // Runs after every test, even a failed one, so the next test's `initialize` starts from an
        // uninitialized SDK.
        CXDebugConfig.deinitialize()
    }

    /** Calls [CloudX.initialize] and idles the main looper until the listener is called. */
    protected fun initialize(appKey: String, timeoutMs: Long = 30_000): InitOutcome {
        // The listener may run on another thread than the polling loop below, hence the atomic
        // reference.
        val outcome = AtomicReference<InitOutcome?>()
        CloudX.initialize(
            CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    outcome.set(InitOutcome(configuration, null))
                }

                override fun onInitializationFailed(cloudXError: CloudXError) {
                    outcome.set(InitOutcome(null, cloudXError))
                }
            },
        )
        // Each round idles the main looper, so callbacks posted there can run, then sleeps 10 ms.
        // The loop stops at the first outcome or at the deadline.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (outcome.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // With no outcome by the deadline, the test fails here; a callback that arrives later is
        // never seen.
        return outcome.get() ?: throw AssertionError("No init callback within $timeoutMs ms")
    }
}
