/*
 * Turns an auction response body into a BidResponse, or into a NETWORK_INVALID_RESPONSE failure.
 * jsonToBidResponse checks the top-level shape, then passes each seatbid object to parseSeatBid,
 * which passes each bid to parseBid. parseBid drops any bid it cannot use, logging it and
 * reporting it to the telemetry tracker with the bid JSON cut to 1000 characters. Small helpers on
 * JSONObject and JSONArray turn absent, JSON-null or blank values into null or empty collections
 * before they reach the model.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.Duration.Companion.milliseconds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private val logger = CXLogger.forComponent("JsonToBidResponse")

/**
 * Parses an OpenRTB-style auction response:
 * `{id, seatbid:[{seat, bid:[{id, price, adm, dealid?, crid?, adomain?, mtype?, ext:{prebid:{meta:{adaptercode}},
 * cloudx:{rank, adapter_extras, creative_type, player_config, bidPayload, arbiterBidPayload, roundId, lineItemId}}}]}],
 * nbr?, ext:{cloudx:{auctionPayload, arbiterAuctionPayload}, seatnonbid:[{seat, nonbid:[{impid, statuscode}]}]}}`.
 *
 * A body that is not a JSON object, or lacks `id`, or whose `seatbid` is not an array, is a
 * [CloudXErrorCode.NETWORK_INVALID_RESPONSE] failure. A single malformed bid (no id, no numeric
 * price) and a CloudX bid without a known `creative_type` are dropped and reported, the rest kept.
 */
internal suspend fun jsonToBidResponse(
    json: String,
    eventTelemetryTracker: EventTelemetryTracker,
): CXResult<BidResponse> = try {
    // The constructor throws JSONException for text that is not a JSON object, and the catch below
    // turns that into a failure; no other exception is caught here.
    val root = JSONObject(json)
    // A missing id reads as an empty string and so fails the blank check.
    val auctionId = root.optString("id")
    if (auctionId.isBlank()) {
        invalidResponse("Bid response without auction id", json, eventTelemetryTracker)
    } else {
        val seatBidsJson = root.opt("seatbid")
        // An absent seatbid is accepted and gives a response with no seat bids; only a present
        // value that is not an array fails.
        if (seatBidsJson != null && seatBidsJson !is JSONArray) {
            invalidResponse("Bid response seatbid is not an array", json, eventTelemetryTracker)
        } else {
            val ext = root.optJSONObject("ext")
            val cloudxExt = ext?.optJSONObject("cloudx")
            // auctionPayload falls back to an empty string, while arbiterAuctionPayload is null
            // when missing or blank. nbr is null only when the key is absent; a present
            // non-numeric value reads as 0.
            BidResponse(
                auctionId = auctionId,
                seatBids = (seatBidsJson as? JSONArray).objects()
                    .map { seatBid -> parseSeatBid(seatBid, eventTelemetryTracker) },
                auctionPayload = cloudxExt?.optString("auctionPayload").orEmpty(),
                arbiterAuctionPayload = cloudxExt?.optNonBlankString("arbiterAuctionPayload"),
                nbr = if (root.has("nbr")) root.optInt("nbr") else null,
                seatNonBids = ext?.optJSONArray("seatnonbid").objects().map(::parseSeatNonBid),
            ).toSuccess()
        }
    }
} catch (e: JSONException) {
    invalidResponse("Bid response is not valid JSON: ${e.message}", json, eventTelemetryTracker)
}

private fun invalidResponse(
    message: String,
    body: String,
    eventTelemetryTracker: EventTelemetryTracker,
): CXResult.Failure {
    logger.e(message)
    // The body is cut to MAX_ERROR_DETAILS_LENGTH characters before it goes out as error details.
    eventTelemetryTracker.trackError(message, body.take(MAX_ERROR_DETAILS_LENGTH))
    return CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(message)
}

/**
 * Upper bound on the JSON text attached to each telemetry error.
 */
private const val MAX_ERROR_DETAILS_LENGTH = 1000

/**
 * A missing or blank seat becomes null; it serves as the network-name fallback and appears in drop
 * messages.
 */
private fun parseSeatBid(seatBid: JSONObject, eventTelemetryTracker: EventTelemetryTracker): SeatBid {
    val seat = seatBid.optNonBlankString("seat")
    // index is the position among the object entries of the bid array and is counted before
    // malformed bids are dropped, so a dropped bid still takes up a rank position.
    val bids = seatBid.optJSONArray("bid").objects().mapIndexedNotNull { index, bid ->
        parseBid(bid, seat, index, eventTelemetryTracker)
    }
    return SeatBid(bids)
}

private fun parseBid(
    bid: JSONObject,
    seat: String?,
    index: Int,
    eventTelemetryTracker: EventTelemetryTracker,
): Bid? {
    val id = bid.optString("id")
    // price must be a JSON number; a quoted value such as "1.5" is a String here, so the bid is
    // dropped.
    val price = bid.opt("price") as? Number
    if (id.isBlank() || price == null) {
        val message = "Dropped malformed bid (id or price missing) in seat ${seat ?: "unknown"}"
        logger.w(message)
        eventTelemetryTracker.trackError(message, bid.toString().take(MAX_ERROR_DETAILS_LENGTH))
        return null
    }
    val cloudxExt = bid.optJSONObject("ext")?.optJSONObject("cloudx")
    // The network name falls back from the adapter code to the seat and then to an empty string,
    // so toAdNetwork always receives a string.
    val networkNameRaw = bid.optJSONObject("ext")
        ?.optJSONObject("prebid")
        ?.optJSONObject("meta")
        ?.optNonBlankString("adaptercode")
        ?: seat
        ?: ""
    val adNetwork = networkNameRaw.toAdNetwork()
    // Null when creative_type is missing or blank, or when CreativeType.from gives null for it.
    val creativeType = cloudxExt?.optNonBlankString("creative_type")?.let(CreativeType::from)
    // The built-in renderer needs a creative type; such a bid cannot be shown.
    if (adNetwork == AdNetwork.CloudX && creativeType == null) {
        val message = "Dropped CloudX bid $id without a known creative_type"
        logger.w(message)
        eventTelemetryTracker.trackError(message, bid.toString().take(MAX_ERROR_DETAILS_LENGTH))
        return null
    }
    // Rank example: with no cloudx rank, the third object in the bid array gets rank 3, even when
    // an earlier bid was dropped. adomain is null when the key is absent and otherwise keeps only
    // its non-blank entries.
    return Bid(
        id = id,
        adm = bid.optString("adm"),
        revenue = price.toDouble(),
        adNetwork = adNetwork,
        // Without a server rank, the response order stands.
        rank = cloudxExt?.let { if (it.has("rank")) it.optInt("rank") else null } ?: (index + 1),
        adapterExtras = cloudxExt?.optJSONObject("adapter_extras").toStringBundle(),
        rawJson = bid,
        creativeType = creativeType,
        playerConfig = cloudxExt?.optJSONObject("player_config")?.let(::parsePlayerConfig),
        dealId = bid.optNonBlankString("dealid"),
        creativeId = bid.optNonBlankString("crid"),
        roundId = cloudxExt?.optNonBlankString("roundId"),
        lineItemId = cloudxExt?.optNonBlankString("lineItemId"),
        bidPayload = cloudxExt?.optString("bidPayload").orEmpty(),
        arbiterBidPayload = cloudxExt?.optNonBlankString("arbiterBidPayload"),
        mtype = OpenRtbMarkupType.from(if (bid.has("mtype")) bid.optInt("mtype") else null),
        networkNameRaw = networkNameRaw,
        adomain = bid.optJSONArray("adomain")?.let { array ->
            (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
        },
    )
}

/** Delays are given in milliseconds. */
private fun parsePlayerConfig(json: JSONObject) = PlayerConfig(
    closeDelay = json.optLong("closeDelay", 0L).milliseconds,
    skipDelay = json.optLong("skipDelay", 0L).milliseconds,
    mutedByDefault = if (json.has("mutedByDefault")) json.optBoolean("mutedByDefault") else null,
    clickableVideo = json.optBoolean("clickableVideo", false),
    ctaText = json.optNonBlankString("ctaText"),
    orientation = json.optNonBlankString("orientation"),
    decConfig = json.optJSONObject("decConfig")?.let { dec ->
        DoubleEndCardConfig(
            appIconUrl = dec.optNonBlankString("appIconUrl"),
            appName = dec.optNonBlankString("appName"),
            ctaText = dec.optNonBlankString("ctaText"),
            clickThrough = dec.optNonBlankString("clickThrough"),
        )
    },
)

/**
 * A missing statuscode reads as 0, and a missing nonbid array gives an empty list.
 */
private fun parseSeatNonBid(json: JSONObject) = SeatNonBid(
    seat = json.optNonBlankString("seat"),
    nonBids = json.optJSONArray("nonbid").objects().map { nonBid ->
        NonBid(
            impId = nonBid.optNonBlankString("impid"),
            statusCode = nonBid.optInt("statuscode"),
        )
    },
)

/** Adapter extras are passed to adapters as strings, e.g. `placement_id`. */
private fun JSONObject?.toStringBundle(): Bundle = Bundle().also { bundle ->
    this ?: return@also
    // JSON null values are skipped; every other value, nested objects and arrays included, is
    // stored as its toString text, so 123 becomes "123". A null receiver gives an empty Bundle.
    keys().forEach { key ->
        if (!isNull(key)) bundle.putString(key, opt(key).toString())
    }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * isNull is true for both a missing key and a JSON null, so neither one reaches optString and
 * becomes text; blank strings also map to null.
 */
private fun JSONObject.optNonBlankString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
