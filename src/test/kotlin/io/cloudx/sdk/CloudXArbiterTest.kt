/*
 * Tests CloudX.arbiter, which picks one winner among mediation bids. It runs against the stub
 * server's arbiter endpoint and against the local highestPlaintextBid rule that applies when the
 * server fails. runArbiter drives the listener form by idling the main looper until a result
 * arrives, and the suspend form runs on a worker thread for the same reason. The tests expect the
 * following. Zero or one bid never calls the server. Several bids go to the server, whose choice
 * wins. A failed call falls back to the highest per-impression price. An empty answer means no
 * winner.
 */
package io.cloudx.sdk

import android.os.Looper
import io.cloudx.sdk.internal.realizedprice.RealizedPrice
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.testutil.StubServerTest
import io.cloudx.stub.server.ArbiterHandler
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.StubResponse
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** `CloudX.arbiter` against the stand-in arbiter endpoint, and the local price rule it falls back on. */
class CloudXArbiterTest : StubServerTest() {

    /**
     * Registered before each test, so a test can make the endpoint fail by setting failWithStatus.
     */
    private lateinit var arbiter: ArbiterHandler

    private fun arbiterPosts() = server.requestsTo(StubPaths.ARBITER).filter { it.method == "POST" }

    @Before
    fun initializeWithArbiter() {
        // The handler is in place before initialize, so the arbiter endpoint exists for the whole
        // test.
        arbiter = ArbiterHandler.register(server)
        assertNull(initialize("stub-app-key").error)
    }

    /** Runs the listener form and idles the main looper until it completes. */
    private fun runArbiter(vararg bids: CloudXArbiterBid): CloudXArbiterResult {
        val result = AtomicReference<CloudXArbiterResult?>()
        CloudX.arbiter(CloudXArbiterConfiguration.builder(*bids).build()) { result.set(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get() ?: throw AssertionError("arbiter did not complete")
    }

    /**
     * Prices per impression: LevelPlay 0.004, custom 0.006, and PubMatic 3.0 / 1000 = 0.003.
     * Custom is the highest, which the server and fallback tests rely on.
     */
    private val levelPlay = CloudXArbiterBid.levelPlay("ironSource", revenue = 0.004, precision = "BID")
    private val custom = CloudXArbiterBid.custom("MyMediation", "someNetwork", 0.006, CloudXArbiterPrecision.EXACT)
    private val pubmatic = CloudXArbiterBid.pubmatic(price = 3.0, partnerName = "pm") // CPM: 0.003 per impression

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    fun noBidsGiveNoneWithoutServerCall() {
        val result = runArbiter()
        assertEquals(CloudXArbiterPlatform.NONE, result.platform)
        assertNull(result.bidId)
        assertTrue(arbiterPosts().isEmpty())
    }

    @Test
    fun oneBidIsReturnedWithoutServerCall() {
        // Even an AdMob bid with no price of its own: one bid needs no comparison.
        val only = CloudXArbiterBid.adMob("admob-unit")
        val result = runArbiter(only)
        assertEquals(CloudXArbiterPlatform.ADMOB, result.platform)
        assertEquals(only.id, result.bidId)
        assertTrue(arbiterPosts().isEmpty())
    }

    @Test
    fun severalBidsGiveTheStandInsChoice() {
        val result = runArbiter(levelPlay, custom, pubmatic)
        // One POST, authorised with the app key as bearer, carries all three bids.
        val post = arbiterPosts().single()
        assertEquals("stub-app-key", post.bearerKey)
        assertEquals(3, JSONObject(post.body).getJSONArray("bids").length())
        // The test expects the custom bid, the highest-priced one, with MyMediation as its
        // platform name.
        assertEquals(custom.id, result.bidId)
        assertEquals(CloudXArbiterPlatform.CUSTOM, result.platform)
        assertEquals("MyMediation", result.platformName)
    }

    @Test
    fun serverFailureGivesHighestLocalPrice() {
        arbiter.failWithStatus = 500
        val result = runArbiter(pubmatic, levelPlay, custom)
        // There is no retry: a single call answered with 500 is enough to fall back on local
        // prices.
        assertEquals(1, arbiterPosts().size)
        // The fallback picks custom at 0.006 over LevelPlay 0.004 and PubMatic 0.003, even though
        // custom is not first in the list.
        assertEquals(custom.id, result.bidId)
    }

    // ── Rules ─────────────────────────────────────────────────────────────────

    @Test
    fun serverChoiceOverridesLocalPrice() {
        // A server that prefers the cheaper LevelPlay bid: its answer stands.
        server.handlers[StubPaths.ARBITER] = { request ->
            val bids = JSONObject(request.body).getJSONArray("bids")
            val chosen = (0 until bids.length()).map { bids.getJSONObject(it) }.first { it.getString("platform") == "LEVELPLAY" }
            StubResponse.json(
                JSONObject().put("platform", "LEVELPLAY").put("bidId", chosen.getString("bidId"))
                    .put("extras", JSONObject().put("reason", "stub")).toString()
            )
        }
        // The handler above answers with the LevelPlay bid and an extras object, so the cheaper
        // bid wins and the extras come back as a string map.
        val result = runArbiter(custom, levelPlay)
        assertEquals(levelPlay.id, result.bidId)
        assertEquals(CloudXArbiterPlatform.LEVELPLAY, result.platform)
        assertEquals(mapOf("reason" to "stub"), result.extras)
    }

    @Test
    fun noContentFromServerGivesNone() {
        // A 204 No Content answer means no winner, even though local prices would have picked
        // custom.
        server.handlers[StubPaths.ARBITER] = { StubResponse.noContent() }
        val result = runArbiter(custom, levelPlay)
        assertEquals(CloudXArbiterPlatform.NONE, result.platform)
        assertNull(result.bidId)
    }

    @Test
    fun failureWithoutPriceableBidGivesNone() {
        arbiter.failWithStatus = 503
        // The AdMob and GAM bids here carry no price, so when the server fails there is nothing to
        // fall back on.
        val result = runArbiter(CloudXArbiterBid.adMob("a"), CloudXArbiterBid.gam("g"))
        assertEquals(CloudXArbiterPlatform.NONE, result.platform)
    }

    @Test
    fun suspendFormReturnsTheSameResult() {
        // runBlocking must not hold the test thread, which has to keep idling the main looper. The
        // suspend call therefore runs on a worker thread, and the loop waits for that thread to
        // end, for up to 10 s.
        val result = AtomicReference<CloudXArbiterResult?>()
        val worker = Thread {
            result.set(runBlocking { CloudX.arbiter(CloudXArbiterConfiguration.builder(levelPlay, custom).build()) })
        }.apply { start() }
        val deadline = System.currentTimeMillis() + 10_000
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Same winner as the listener form, and one server call for the two bids.
        assertEquals(custom.id, result.get()?.bidId)
        assertEquals(1, arbiterPosts().size)
    }

    @Test
    fun localPriceComparesPerImpressionAcrossKinds() {
        // PubMatic prices are CPMs: 7.0 CPM = 0.007 per impression beats custom 0.006.
        val highPubmatic = CloudXArbiterBid.pubmatic(7.0)
        assertSame(highPubmatic, highestPlaintextBid(listOf(custom, highPubmatic, levelPlay)))
    }

    @Test
    fun localPriceSkipsUnpricedAdMobAndUsesManualOrRealizedPrice() {
        val unpriced = CloudXArbiterBid.adMob("admob-a")
        val manual = CloudXArbiterBid.gam("gam-b", manualRevenuePerImpressionUSD = 0.010)
        // An unpriced AdMob bid is passed over, and a manual 0.010 per impression on GAM beats
        // LevelPlay at 0.004.
        assertSame(levelPlay, highestPlaintextBid(listOf(unpriced, levelPlay)))
        assertSame(manual, highestPlaintextBid(listOf(unpriced, levelPlay, manual)))

        // A RealizedPriceStore that knows only admob-a, at 20.0 CPM with exact precision; passing
        // it gives the unpriced AdMob bid a price.
        val store = object : RealizedPriceStore {
            override fun store(adUnitId: String, cpm: Double, precision: String?) = Unit
            override fun get(adUnitId: String) = if (adUnitId == "admob-a") RealizedPrice(20.0, "exact") else null
            override fun entries() = emptyMap<String, RealizedPrice>()
        }
        // Realized 20.0 CPM = 0.020 per impression.
        assertSame(unpriced, highestPlaintextBid(listOf(levelPlay, manual, unpriced), store))
    }

    @Test
    fun localPriceTieGoesToEarlierBidAndNothingPriceableGivesNull() {
        val first = CloudXArbiterBid.custom("A", "n", 0.002, CloudXArbiterPrecision.EXACT)
        val second = CloudXArbiterBid.levelPlay("n", 0.002, "BID")
        // At equal prices of 0.002 the earlier bid in list order wins; lists with no priceable
        // bid, or no bids at all, give null.
        assertSame(first, highestPlaintextBid(listOf(first, second)))
        assertNull(highestPlaintextBid(listOf(CloudXArbiterBid.adMob("x"), CloudXArbiterBid.gam("y"))))
        assertNull(highestPlaintextBid(emptyList()))
    }
}
