/*
 * Feeds hand-built JSON into jsonToBidResponse and checks the parsed BidResponse. It covers the
 * full field mapping for a CloudX bid, and the invalid-response failures for bad JSON, a missing
 * auction id and a seatbid that is not an array. It also covers dropping malformed bids while
 * keeping valid ones, no-bid reasons, and default ranks. The bid helper writes one bid object, and
 * cloudxExt adds the CloudX extension with rank, creative type, adapter extras and bid payload.
 */
package io.cloudx.sdk.internal.bid

import org.robolectric.RuntimeEnvironment
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonToBidResponseTest {

    /**
     * The parser takes a telemetry tracker as an argument; this one sends nothing.
     */
    private val tracker = silentEventTelemetryTracker(RuntimeEnvironment.getApplication())

    /**
     * jsonToBidResponse suspends, so each parse blocks the test thread until it returns.
     */
    private fun parse(json: String) = runBlocking { jsonToBidResponse(json, tracker) }

    /**
     * For example, bid("b1", 1.5) gives {"id":"b1","price":1.5,"adm":"<html/>"}; a null price
     * leaves the price key out entirely.
     */
    private fun bid(id: String, price: Any?, extra: String = "") =
        """{"id":"$id"${if (price != null) ""","price":$price""" else ""},"adm":"<html/>"$extra}"""

    /**
     * Starts with a comma so it can be appended after adm inside a bid object.
     */
    private val cloudxExt =
        ""","ext":{"prebid":{"meta":{"adaptercode":"cloudx"}},"cloudx":{"rank":1,"creative_type":"HTML","adapter_extras":{"placement_id":"p1"},"bidPayload":"bp"}}"""

    @Test
    fun fullResponseIsParsed() {
        val json = """{"id":"a1","seatbid":[{"seat":"cloudx","bid":[${bid("b1", 1.5, ""","crid":"c1","dealid":"d1","adomain":["x.com"],"mtype":1$cloudxExt""")}]}],
            "ext":{"cloudx":{"auctionPayload":"ap"}}}"""
        val response = (parse(json) as CXResult.Success).value
        assertEquals("a1", response.auctionId)
        assertEquals("ap", response.auctionPayload)
        val bid = response.seatBids.single().bids.single()
        assertEquals(1.5, bid.revenue, 0.0)
        assertEquals(AdNetwork.CloudX, bid.adNetwork)
        assertEquals(CreativeType.HTML, bid.creativeType)
        assertEquals("p1", bid.networkPlacement)
        assertEquals("bp", bid.bidPayload)
        assertEquals("c1", bid.creativeId)
        // mtype 1 in the JSON maps to OpenRtbMarkupType.Banner.
        assertEquals(OpenRtbMarkupType.Banner, bid.mtype)
        assertEquals(listOf("x.com"), bid.adomain)
    }

    @Test
    fun invalidJsonIsInvalidResponse() {
        val result = parse("not json")
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE.code, (result as CXResult.Failure).error.code.code)
    }

    @Test
    fun missingAuctionIdIsInvalidResponse() {
        val result = parse("""{"seatbid":[]}""")
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE.code, (result as CXResult.Failure).error.code.code)
    }

    @Test
    fun seatbidNotAnArrayIsInvalidResponse() {
        val result = parse("""{"id":"a1","seatbid":{}}""")
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE.code, (result as CXResult.Failure).error.code.code)
    }

    @Test
    fun malformedBidsAreDroppedOthersKept() {
        // Four bids: one with an empty id, one with no price, a CloudX bid whose ext lacks the
        // cloudx block, and one complete bid, b5.
        val json = """{"id":"a1","seatbid":[{"seat":"cloudx","bid":[
            ${bid("", 1.0, cloudxExt)}, ${bid("b2", null, cloudxExt)},
            ${bid("b4", 2.0, ""","ext":{"prebid":{"meta":{"adaptercode":"cloudx"}}}""")},
            ${bid("b5", 3.0, cloudxExt)}]}]}"""
        val bids = (parse(json) as CXResult.Success).value.seatBids.single().bids
        // No id, no price, and a CloudX bid without creative_type are dropped.
        assertEquals(listOf("b5"), bids.map { it.id })
    }

    @Test
    fun noBidsCarriesNonBidReasons() {
        // No seatbid at all: the response still parses, keeping nbr and the seat-level non-bids.
        val json = """{"id":"a1","nbr":2,"ext":{"seatnonbid":[{"seat":"meta","nonbid":[{"impid":"1","statuscode":301}]}]}}"""
        val response = (parse(json) as CXResult.Success).value
        assertTrue(response.seatBids.isEmpty())
        assertEquals(2, response.nbr)
        assertEquals(301, response.seatNonBids.single().nonBids.single().statusCode)
        assertEquals("meta", response.seatNonBids.single().seat)
    }

    @Test
    fun missingRankFollowsResponseOrder() {
        val ext = ""","ext":{"prebid":{"meta":{"adaptercode":"meta"}}}"""
        val json = """{"id":"a1","seatbid":[{"seat":"meta","bid":[${bid("b1", 1.0, ext)},${bid("b2", 1.0, ext)}]}]}"""
        val bids = (parse(json) as CXResult.Success).value.seatBids.single().bids
        // Without a rank in ext, ranks follow the bids' order, starting at 1.
        assertEquals(listOf(1, 2), bids.map { it.rank })
        // A non-CloudX bid without creative_type is kept with a null creativeType, unlike the
        // CloudX bid b4 dropped above.
        assertNull(bids.first().creativeType)
    }
}
