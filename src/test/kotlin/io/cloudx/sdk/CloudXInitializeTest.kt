/*
 * Tests CloudX.initialize against the stub server's config endpoint. A known app key loads that
 * key's ad units and leaves CXSdk initialized. An unknown key fails with a client error after one
 * request. An empty key fails before any request is made. Every failure leaves the state
 * Uninitialized, and the suspend form is run on a worker thread so the test thread can keep idling
 * the main looper.
 */
package io.cloudx.sdk

import android.os.Looper
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkConfiguration
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.StubPaths
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** `CloudX.initialize` against the stand-in ad server. */
class CloudXInitializeTest : StubServerTest() {

    /**
     * Only POSTs to the config path count as config fetches.
     */
    private fun configPosts() = server.requestsTo(StubPaths.CONFIG).filter { it.method == "POST" }

    @Test
    fun knownKeyInitializesWithTheKeysAdUnits() {
        val outcome = initialize("stub-app-key")
        assertNull(outcome.error?.formattedMessage, outcome.error)
        // The expected ids come from the server's own settings for the key, and the count of 6
        // pins that set.
        val expected = server.settings.app("stub-app-key")!!.adUnits.map { it.id }.toSet()
        assertEquals(6, expected.size)
        assertEquals(expected, (outcome.configuration as CXSdkConfiguration).adUnitIds)
        assertEquals("stub-app-key", configPosts().single().bearerKey)
        assertTrue(CXSdk.instance.initState.value is InitializationState.Initialized)
    }

    @Test
    fun unknownKeyFailsWithClientError() {
        val error = initialize("no-such-key").error!!
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR.name, error.code.name)
        assertEquals("no-such-key", configPosts().single().bearerKey)
        // Compared by identity: a failed attempt must leave exactly the Uninitialized state.
        assertSame(InitializationState.Uninitialized, CXSdk.instance.initState.value)
    }

    @Test
    fun emptyKeyFailsWithInvalidAppKeyWithoutRequest() {
        val error = initialize("").error!!
        assertEquals(CloudXErrorCode.INVALID_APP_KEY.name, error.code.name)
        assertTrue(configPosts().isEmpty())
        assertSame(InitializationState.Uninitialized, CXSdk.instance.initState.value)
    }

    @Test
    fun suspendFormReturnsSuccessOrFailure() {
        // Calls the suspending initialize inside runBlocking on a worker thread and idles the main
        // looper until that thread ends, for up to 30 s of real time; a null return means it did
        // not finish.
        fun initializeSuspending(appKey: String): CloudXInitializationResult? {
            val result = AtomicReference<CloudXInitializationResult?>()
            val worker = Thread {
                result.set(runBlocking { CloudX.initialize(CloudXInitializationConfiguration.builder(appKey).build()) })
            }.apply { start() }
            val deadline = System.currentTimeMillis() + 30_000
            while (worker.isAlive && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return result.get()
        }

        // The empty key is tried first, and the later success shows that a failed attempt does not
        // stop a following initialize.
        val failure = initializeSuspending("") as CloudXInitializationResult.Failure
        assertEquals(CloudXErrorCode.INVALID_APP_KEY.name, failure.error.code.name)
        val success = initializeSuspending("stub-app-key") as CloudXInitializationResult.Success
        assertEquals(6, (success.configuration as CXSdkConfiguration).adUnitIds.size)
    }
}
