/*
 * Tests BidApi on its own against a StubAdServer that is started and stopped around each test,
 * without initializing the SDK. setUp points BidApi at the server's auction path with no retries,
 * a telemetry tracker that sends nothing and no response override, so each call makes one HTTP
 * request. request builds a minimal body with an auction id and a load block, and runs the
 * suspending requestBid to completion. The tests check a parsed bid, a client error for an unknown
 * key, and an ads-disabled status carried on an empty response.
 */
package io.cloudx.sdk.internal.bid

import org.robolectric.RuntimeEnvironment
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.stub.server.StubAdServer
import io.cloudx.stub.server.StubPaths
import io.cloudx.stub.server.StubResponse
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BidApi against the stand-in ad server: request out, parsed bids (or no fill) back. */
@RunWith(RobolectricTestRunner::class)
class BidApiStubRoundTripTest {

    private val server = StubAdServer()
    private lateinit var bidApi: BidApi

    @Before
    fun setUp() {
        server.start()
        val context = RuntimeEnvironment.getApplication()
        // maxRetries = 0 keeps each result tied to the first response, which the failure tests
        // depend on.
        bidApi = BidApi(
            context = context,
            endpointUrl = server.baseUrl + StubPaths.AUCTION,
            timeoutMillis = 5_000,
            maxRetries = 0,
            eventTelemetryTracker = silentEventTelemetryTracker(context),
            bidResponseOverrideLoader = NoBidResponseOverride,
            httpClient = OkHttpClient(),
        )
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The same auction id goes into both the body and the telemetry context.
     */
    private fun request(appKey: String, adUnitId: String, format: String) = runBlocking {
        val body = JSONObject()
            .put("id", "auction-1")
            .put("load", JSONObject().put("adUnitId", adUnitId).put("format", format))
        bidApi.requestBid(appKey, BidRequestPayload(body.toString()), TelemetryAuctionContext("auction-1", adUnitId))
    }

    @Test
    fun filledUnitGetsBidPricedFromFloorWithFittingMarkup() {
        val result = request("stub-app-key", "stub-rewarded", "rewarded")
        val bid = (result as CXResult.Success).value.seatBids.single().bids.single()
        // 3.0 is the price the server derives from the unit's floor.
        assertEquals(3.0, bid.revenue, 0.0)
        assertEquals(AdNetwork.CloudX, bid.adNetwork)
        assertEquals(CreativeType.VAST, bid.creativeType)
        assertTrue(bid.adm.contains("<VAST"))
        assertEquals("stub-rewarded", bid.networkPlacement)
        val sent = server.requestsTo(StubPaths.AUCTION).single()
        // The app key is sent as a bearer token, and the payload version header is expected to
        // read 3.
        assertEquals("Bearer stub-app-key", sent.header("Authorization"))
        assertEquals("3", sent.header("X-CloudX-Payload-Version"))
    }

    @Test
    fun unknownAppKeyIsClientError() {
        val result = request("bad-key", "stub-banner", "banner")
        // The server rejects the unknown key, and BidApi reports that as NETWORK_CLIENT_ERROR.
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR.code, (result as CXResult.Failure).error.code.code)
    }

    @Test
    fun noContentWithAdsDisabledStatusIsAdsDisabled() {
        // Overrides the auction with an empty response whose X-CloudX-Status header reads
        // ADS_DISABLED; the failure must carry that code.
        server.handlers[StubPaths.AUCTION] = { StubResponse.noContent(mapOf("X-CloudX-Status" to "ADS_DISABLED")) }
        val result = request("stub-app-key", "stub-banner", "banner")
        assertEquals(CloudXErrorCode.ADS_DISABLED.code, (result as CXResult.Failure).error.code.code)
    }
}
