// Stand-in for the CloudX arbiter endpoint, for tests and local runs only; it is not part of the
// SDK. It answers a comparison request by picking the bid with the highest price it can read.
package io.cloudx.stub.server

import org.json.JSONObject

/**
 * Answers `POST /arbiter` (`{id, configPayload, sdk, bids: [...]}`) with the winning bid as
 * `{platform, platformName, bidId, extras}`, or 204 when no bid carries a price.
 *
 * Prices are compared per impression in USD: `revenue` (CLOUDX, LEVELPLAY),
 * `revenuePerImpressionUSD` (CUSTOM), `price` / 1000 (PUBMATIC, a CPM),
 * `manualRevenuePerImpressionUSD` or else `lastRealizedEcpm` / 1000 (ADMOB, GAM).
 * Ties go to the earlier bid. Set [failWithStatus] to make every call fail with that HTTP status.
 */
class ArbiterHandler : (RecordedRequest) -> StubResponse {

    /** When set, every call fails with this HTTP status. */
    @Volatile
    var failWithStatus: Int? = null

    /** The `id` of every request answered, in order. */
    val requestIds: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun invoke(request: RecordedRequest): StubResponse {
        failWithStatus?.let { return StubResponse.json("""{"error":"arbiter unavailable"}""", it) }
        val body = JSONObject(request.body)
        requestIds += body.optString("id")
        val bids = body.optJSONArray("bids") ?: return StubResponse.noContent()
        var winner: JSONObject? = null
        var best = Double.NEGATIVE_INFINITY
        for (i in 0 until bids.length()) {
            val bid = bids.getJSONObject(i)
            val price = priceOf(bid) ?: continue
            if (price > best) {
                best = price
                winner = bid
            }
        }
        val chosen = winner ?: return StubResponse.noContent()
        val response = JSONObject()
            .put("platform", chosen.getString("platform"))
            .put("platformName", chosen.optString("platformName", chosen.getString("platform")))
            .put("bidId", chosen.getString("bidId"))
            .put("extras", chosen.optJSONObject("extras") ?: JSONObject())
        return StubResponse.json(response.toString())
    }

    private fun priceOf(bid: JSONObject): Double? {
        fun opt(key: String): Double? = if (bid.has(key) && !bid.isNull(key)) bid.getDouble(key) else null
        val price = when (bid.optString("platform").uppercase()) {
            "CLOUDX", "LEVELPLAY" -> opt("revenue")
            "CUSTOM" -> opt("revenuePerImpressionUSD")
            "PUBMATIC" -> opt("price")?.div(1000.0)
            "ADMOB", "GAM" -> opt("manualRevenuePerImpressionUSD") ?: opt("lastRealizedEcpm")?.div(1000.0)
            else -> null
        }
        return price?.takeIf { it.isFinite() && it >= 0.0 }
    }

    companion object {
        /** Registers a new handler on [server] for [StubPaths.ARBITER] and returns it. */
        fun register(server: StubAdServer): ArbiterHandler =
            ArbiterHandler().also { server.handlers[StubPaths.ARBITER] = it }
    }
}
