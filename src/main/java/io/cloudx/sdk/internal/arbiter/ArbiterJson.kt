/*
 * Converts between the arbiter's JSON and SDK types: it parses a response string into an
 * ArbiterResponse wrapped in CXResult, and it turns arbiter bids into a JSONArray for requests.
 * Parsing requires "platform" and "bidId". It matches platform names to known constants regardless
 * of case. When "platformName" is absent or blank, it uses the platform's name instead.
 * Serializing writes the common bid fields first, then the fields for each subtype. AdMob and GAM
 * bids can also read the realized price store, keyed by ad unit id.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CustomBid
import io.cloudx.sdk.GamBid
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> {
    // Any exception, such as malformed JSON or a missing "platform" or "bidId", ends the parse,
    // and no partial response is returned.
    return try {
        JSONObject(json).let { jo ->
            val platform = arbiterPlatformFromName(jo.getString("platform"))
            ArbiterResponse(
                platform = platform,
                platformName = jo.optPlatformName(fallback = platform.name),
                bidId = jo.getString("bidId"),
                extras = jo.optJSONObject("extras")?.toStringMap().orEmpty(),
            ).toSuccess()
        }
    } catch (e: Exception) {
        CXLogger.e("ArbiterJson", "Failed to parse arbiter response JSON", e)
        // The caller sees NETWORK_INVALID_RESPONSE, and the original exception is kept as the
        // cause.
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * Serialize bids for the arbiter auction.
 *
 * When [realizedPriceStore] is given, AdMob and GAM bids also carry the ad unit's
 * last realized eCPM and precision, if one is stored.
 */
internal fun Iterable<CloudXArbiterBid>.toJsonArray(
    realizedPriceStore: RealizedPriceStore? = null,
): JSONArray {
    // Bids are written in iteration order, so array positions match the input order.
    return JSONArray().also { arr ->
        for (bid in this) {
            arr.put(bid.toJson(realizedPriceStore))
        }
    }
}

@Suppress("CyclomaticComplexMethod", "CognitiveComplexMethod")
internal fun CloudXArbiterBid.toJson(realizedPriceStore: RealizedPriceStore? = null): JSONObject {
    return JSONObject().apply {
        put("bidId", id)
        put("platform", platform.name)
        put("platformName", platformName)
        // Empty extras are left out rather than sent as {}.
        if (extras.isNotEmpty()) put("extras", JSONObject(extras))

        // These four common keys are written for every bid. Only the matching branch below adds
        // fields for its subtype.
        when (this@toJson) {
            is CXArbiterBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                networkPlacement?.let { put("networkPlacement", it) }
                put("revenue", revenue)
                // Plain payloads are dropped when null or empty. The arbiter payloads below are
                // also dropped when they contain only whitespace.
                auctionPayload?.takeIf { it.isNotEmpty() }?.let { put("auctionPayload", it) }
                bidPayload?.takeIf { it.isNotEmpty() }?.let { put("bidPayload", it) }
                arbiterAuctionPayload?.takeIf { it.isNotBlank() }?.let { put("arbiterAuctionPayload", it) }
                arbiterBidPayload?.takeIf { it.isNotBlank() }?.let { put("arbiterBidPayload", it) }
            }

            is LevelPlayBid -> {
                put("networkName", networkName)
                put("revenue", revenue)
                put("precision", precision)
            }

            is PubMaticBid -> {
                put("price", price)
                partnerName?.let { put("partnerName", it) }
            }

            is AdMobBid -> {
                // Same fields as the GAM branch below, including the stored realized price.
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                manualRevenuePerImpressionUSD?.let { put("manualRevenuePerImpressionUSD", it) }
                // Nothing is stamped when no store was given or when the store has no entry for
                // this adUnitId.
                if (realizedPriceStore != null) {
                    realizedPriceStore.get(adUnitId)?.let { last ->
                        put("lastRealizedEcpm", last.cpm)
                        put("lastRealizedPrecision", last.precision)
                    }
                }
            }

            is GamBid -> {
                // Stamp the ad unit's last realized eCPM, if stored. See AdMob branch above.
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                manualRevenuePerImpressionUSD?.let { put("manualRevenuePerImpressionUSD", it) }
                if (realizedPriceStore != null) {
                    realizedPriceStore.get(adUnitId)?.let { last ->
                        put("lastRealizedEcpm", last.cpm)
                        put("lastRealizedPrecision", last.precision)
                    }
                }
            }

            is CustomBid -> {
                put("networkName", networkName)
                put("revenuePerImpressionUSD", revenuePerImpressionUSD)
                // Precision is written as its enum name here, while the LevelPlay branch passes
                // its precision value directly.
                put("precision", precision.name)
            }
        }
    }
}

private fun JSONObject.optPlatformName(fallback: String): String {
    // For example, "platformName": "" or "   " falls back. The literal text "null" is also treated
    // as missing.
    val value = optString("platformName", fallback)
    return if (value.isNullOrBlank() || value == "null") fallback else value
}

private fun arbiterPlatformFromName(name: String): CloudXArbiterPlatform {
    // Matching uppercases only the lookup key, so "admob" gives ADMOB.
    return when (name.uppercase()) {
        CloudXArbiterPlatform.CLOUDX.name -> CloudXArbiterPlatform.CLOUDX
        CloudXArbiterPlatform.LEVELPLAY.name -> CloudXArbiterPlatform.LEVELPLAY
        CloudXArbiterPlatform.PUBMATIC.name -> CloudXArbiterPlatform.PUBMATIC
        CloudXArbiterPlatform.ADMOB.name -> CloudXArbiterPlatform.ADMOB
        CloudXArbiterPlatform.GAM.name -> CloudXArbiterPlatform.GAM
        CloudXArbiterPlatform.CUSTOM.name -> CloudXArbiterPlatform.CUSTOM
        CloudXArbiterPlatform.NONE.name -> CloudXArbiterPlatform.NONE
        else -> {
            // Unknown names do not fail the parse. They become an ad-hoc platform that keeps the
            // original, un-uppercased text, so "MyMediator" stays "MyMediator".
            object : CloudXArbiterPlatform() {
                override val name: String = name
            }
        }
    }
}

private fun JSONObject.toStringMap(): Map<String, String> {
    return buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Every value is read with getString, so the map holds values as text.
            put(key, getString(key))
        }
    }
}
