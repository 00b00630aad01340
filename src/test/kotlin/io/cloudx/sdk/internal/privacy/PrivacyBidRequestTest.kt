/*
 * Checks where publisher user data and IAB privacy signals end up. The hashed id and key-values go
 * in the session of the next bid request, and TCF keys from the IAB shared preferences go in the
 * config request's privacy block. Consent and do-not-sell reach the settings given to adapter
 * privacy handlers. The IAB providers keep preferences across tests, so forgetIabProviders runs
 * before and after each test. Every publisher setter is reset afterwards so the next test starts
 * with nothing set.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.bid.loadInterstitial
import io.cloudx.sdk.internal.bid.singleBidRequestBody
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.stub.server.StubPaths
import io.cloudx.sdk.testutil.StubServerTest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** User data and privacy signals: where each reaches the wire or the adapters. */
class PrivacyBidRequestTest : StubServerTest() {

    /**
     * Runs before the test initializes, so providers are built from this test's application.
     */
    @Before
    fun useThisTestsPreferences() = forgetIabProviders()

    @After
    fun clearPublisherState() {
        forgetIabProviders()
        // Each setter gets its empty value so one test's data never reaches the next test's
        // requests.
        CloudX.setHashedUserId(null)
        CloudX.setUserKeyValues(emptyMap())
        CloudX.setAppKeyValues(emptyMap())
        CloudX.setHasUserConsent(null)
        CloudX.setDoNotSell(null)
    }

    @Test
    fun userDataSetBeforeLoadGoesIntoTheNextBidRequest() {
        assertNull(initialize("stub-app-key").error)
        CloudX.setHashedUserId("hashed-user-1")
        CloudX.setUserKeyValues(mapOf("tier" to "gold"))
        CloudX.setAppKeyValues(mapOf("build" to "beta"))
        loadInterstitial("stub-interstitial")

        // The user id and user key-values sit under session.user, and the app key-values directly
        // under session.
        val session = server.singleBidRequestBody().getJSONObject("session")
        val user = session.getJSONObject("user")
        assertEquals("hashed-user-1", user.getString("hashedUserId"))
        assertEquals("gold", user.getJSONObject("keyValues").getString("tier"))
        assertEquals("beta", session.getJSONObject("appKeyValues").getString("build"))
    }

    @Test
    fun withNothingSetTheBidRequestCarriesNoUserData() {
        assertNull(initialize("stub-app-key").error)
        loadInterstitial("stub-interstitial")

        val session = server.singleBidRequestBody().getJSONObject("session")
        // With nothing set, the keys are left out rather than sent empty.
        assertFalse(session.has("user"))
        assertFalse(session.has("appKeyValues"))
    }

    @Test
    fun iabTcfStringReachesTheConfigRequestPrivacyBlock() {
        // commit writes synchronously, so the values are stored before initialize reads them.
        context.createIabSharedPreferences().edit()
            .putString("IABTCF_TCString", TC_STRING)
            .putInt("IABTCF_gdprApplies", 1)
            .commit()
        assertNull(initialize("stub-app-key").error)

        // single fails if init posted the config not at all or more than once.
        val configPost = server.requestsTo(StubPaths.CONFIG).single { it.method == "POST" }
        val privacy = JSONObject(configPost.body).getJSONObject("privacy")
        assertEquals(TC_STRING, privacy.getString("tcString"))
        // The integer 1 stored in preferences arrives as JSON true.
        assertEquals(true, privacy.getBoolean("gdprApplies"))
    }

    @Test
    fun withoutIabKeysTheConfigPrivacyBlockCarriesNoConsentStrings() {
        assertNull(initialize("stub-app-key").error)

        val configPost = server.requestsTo(StubPaths.CONFIG).single { it.method == "POST" }
        val privacy = JSONObject(configPost.body).getJSONObject("privacy")
        // Each key is named in the failure message.
        for (key in listOf("tcString", "gdprApplies", "usPrivacy", "gpp", "gppSid")) assertFalse(key, privacy.has(key))
    }

    @Test
    fun consentAndDoNotSellReachAdapterPrivacyHandlers() {
        assertNull(initialize("stub-app-key").error)
        // The cast fails if initialization did not reach the Initialized state.
        val sdkContext = (CXSdk.instance.initState.value as InitializationState.Initialized).sdkContext
        val heard = CopyOnWriteArrayList<CloudXAdapterPrivacySettings>()
        // A separate forwarder, with an override handler for the CloudX network and no mediator
        // handlers, records every settings update it is given.
        val forwarder = PrivacyForwarder(
            context = context,
            tracker = sdkContext.metricsTelemetryTracker,
            overrideHandlers = mapOf(
                AdNetwork.CloudX to object : CloudXAdapterPrivacyHandler() {
                    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
                        heard += params.settings
                    }
                },
            ),
            overrideMediatorHandlers = emptyMap(),
        )
        forwarder.startListening()
        try {
            CloudX.setHasUserConsent(true)
            CloudX.setDoNotSell(true)
            // Polls up to 5 s for an update with both flags set, since earlier updates may carry
            // only one.
            val deadline = System.currentTimeMillis() + 5_000
            while (heard.none { it.hasUserConsent == true && it.isDoNotSell == true } && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
            }
            // Takes the newest matching update and checks that its manual fields hold the set
            // values too.
            val last = heard.last { it.hasUserConsent == true && it.isDoNotSell == true }
            assertEquals(true, last.manualHasUserConsent)
            assertEquals(true, last.manualIsDoNotSell)
        } finally {
            // Stopping in finally keeps this forwarder from hearing changes made by later tests.
            forwarder.stopListening()
        }
    }

    /**
     * The IAB providers are process-wide singletons that keep the preferences of the application
     * they were first made with; Robolectric gives every test a new application, so they are
     * dropped around each test to read the current one's preferences.
     */
    private fun forgetIabProviders() {
        // Nulls the instance field of each provider companion's singleton by reflection, so the
        // next access builds a fresh provider.
        for (owner in listOf(TCFProvider.Companion::class.java, USPrivacyProvider.Companion::class.java, GPPProvider.Companion::class.java)) {
            val singleton = owner.getDeclaredField("singleton").apply { isAccessible = true }.get(null)
            singleton.javaClass.getDeclaredField("instance").apply { isAccessible = true }.set(singleton, null)
        }
    }

    private companion object {
        /** A TCF v2 consent string as a CMP stores it; its content is passed on, not decoded. */
        const val TC_STRING = "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA"
    }
}
