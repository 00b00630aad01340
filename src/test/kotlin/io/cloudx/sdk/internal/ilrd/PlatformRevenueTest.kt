/*
 * Checks that revenue reported by other mediation SDKs, and by the app itself, is sent as
 * adRevenue events to the server's ad-revenue endpoint. AppLovin revenue arrives as an
 * AppLovinCommunicator message on the max_revenue_events topic. LevelPlay revenue arrives through
 * the listener the SDK registers, which ShadowLevelPlay keeps in a static list so the test can
 * call it. Each test starts from an initialized SDK with that list cleared, waits for the SDK to
 * subscribe, publishes data, then reads the matching events with adRevenueEvents. The last test
 * checks that deinitializing removes the LevelPlay listener.
 */
package io.cloudx.sdk.internal.ilrd

import android.os.Bundle
import android.os.Looper
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorPublisher
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInternalTestingApi
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.awaitTelemetry
import io.cloudx.stub.server.events
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Impression-level revenue from other mediation SDKs reaches the SDK's revenue tracking: the
 * stub's ad-revenue endpoint (`sdkAdRevenueEndpointURL`).
 */
@Config(shadows = [PlatformRevenueTest.ShadowLevelPlay::class])
@OptIn(CXInternalTestingApi::class)
class PlatformRevenueTest : StubServerTest() {

    /** Stands in for LevelPlay's listener registry: keeps what the SDK registers, so a test can call it. */
    @Implements(LevelPlay::class)
    class ShadowLevelPlay {
        /**
         * Static, so the SDK's static LevelPlay calls and the test share one list; it outlives a
         * test, which is why initializeSdk clears it.
         */
        companion object {
            val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

            @JvmStatic
            @Implementation
            fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
                // Duplicates are kept, and single() in the tests would reject them.
                listeners += listener
            }

            @JvmStatic
            @Implementation
            fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
                listeners -= listener
            }
        }
    }

    /**
     * Idles the main looper every 10 ms until done holds or 10 s pass; a timeout is silent and the
     * following asserts decide.
     */
    private fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Polls through awaitTelemetry, idling the main looper on each poll so queued sends go out,
     * and keeps adRevenue objects whose platform matches exactly; events without adRevenue are
     * dropped.
     */
    private fun adRevenueEvents(platform: String): List<JSONObject> =
        server.awaitTelemetry(onPoll = { shadowOf(Looper.getMainLooper()).idle() }) {
            events("sdkAdRevenueEndpointURL").mapNotNull { it.optJSONObject("adRevenue") }
                .filter { it.optString("platform") == platform }
        }

    @Before
    fun initializeSdk() {
        // Cleared before initializing, so the listener registered during init is the only one.
        ShadowLevelPlay.listeners.clear()
        assertNull(initialize("stub-app-key").error)
    }

    @Test
    fun appLovinRevenueMessageReachesRevenueTracking() {
        val communicator = AppLovinCommunicator.getInstance(context)
        // The subscription may come after initialize returns, so the test waits for it before
        // publishing.
        idleUntil { communicator.hasSubscriber("max_revenue_events") }
        assertTrue(communicator.hasSubscriber("max_revenue_events"))

        // Keys of a revenue message; the asserts map them to event fields, for example
        // max_ad_unit_id to adUnitId and country_code to countryCode.
        val data = Bundle().apply {
            putString("ad_format", "INTER")
            putDouble("revenue", 0.0123)
            putString("precision", "exact")
            putString("country_code", "US")
            putString("network_name", "AppLovin")
            putString("max_ad_unit_id", "max-unit-1")
            putString("third_party_ad_placement_id", "tp-1")
            putString("creative_id", "cr-1")
            putString("network_placement", "np-1")
        }
        // A minimal publisher: the message needs one, and only its id is implemented.
        val publisher = object : AppLovinCommunicatorPublisher {
            override fun getCommunicatorId() = "max_test_publisher"
        }
        communicator.messagingService.publish(AppLovinCommunicatorMessage(data, "max_revenue_events", publisher))

        // single() also proves the message was forwarded exactly once.
        val event = adRevenueEvents("AppLovin").single()
        assertEquals(0.0123, event.getDouble("revenue"), 1e-12)
        assertEquals("max-unit-1", event.getString("adUnitId"))
        assertEquals("INTER", event.getString("adFormat"))
        assertEquals("AppLovin", event.getString("networkName"))
        assertEquals("cr-1", event.getString("creativeId"))
        assertEquals("US", event.getString("countryCode"))
    }

    @Test
    fun levelPlayImpressionDataReachesRevenueTracking() {
        idleUntil { ShadowLevelPlay.listeners.isNotEmpty() }
        // single() fails if the SDK registered more than one listener.
        val listener = ShadowLevelPlay.listeners.single()

        // Impression JSON whose keys map to event fields: mediationAdUnitId to adUnitId, adNetwork
        // to networkName, country to countryCode.
        val impression = LevelPlayImpressionData(
            JSONObject()
                .put("auctionId", "auction-7")
                .put("adFormat", "rewarded_video")
                .put("mediationAdUnitId", "lp-unit-1")
                .put("country", "DE")
                .put("adNetwork", "unityads")
                .put("instanceName", "Bidding")
                .put("instanceId", "inst-1")
                .put("revenue", 0.0042)
                .put("precision", "BID")
                .put("creativeId", "cr-lp")
        )
        // Called directly, in place of LevelPlay reporting an impression.
        listener.onImpressionSuccess(impression)

        val event = adRevenueEvents("LevelPlay").single()
        assertEquals(0.0042, event.getDouble("revenue"), 1e-12)
        assertEquals("lp-unit-1", event.getString("adUnitId"))
        assertEquals("unityads", event.getString("networkName"))
        assertEquals("DE", event.getString("countryCode"))
        assertEquals("rewarded_video", event.getString("adFormat"))
    }

    @Test
    fun publisherReportedRevenueReachesRevenueTracking() {
        // Not part of the platform listeners, but the same sink: revenue the app reports itself.
        val data = CloudXRevenueData.Builder(CloudXRevenuePlatform.custom("MyPlatform"), 0.0077, "INTERSTITIAL")
            .networkName("someNetwork")
            .build()
        // Accepted data returns true; the custom platform name becomes the event's platform, which
        // adRevenueEvents filters on.
        assertTrue(CloudX.reportRevenueData(data))
        assertEquals(0.0077, adRevenueEvents("MyPlatform").single().getDouble("revenue"), 1e-12)
    }

    @Test
    fun deinitializeStopsListening() {
        idleUntil { ShadowLevelPlay.listeners.isNotEmpty() }
        // Deinitializing must go through removeImpressionDataListener, the only path that empties
        // the shadow's list.
        CXDebugConfig.deinitialize()
        idleUntil { ShadowLevelPlay.listeners.isEmpty() }
        assertTrue(ShadowLevelPlay.listeners.isEmpty())
    }
}
