// Stand-in for the CloudX ad server (tests and local runs only): answers the SDK's auction
// (bid) request from the request it receives and the ad unit settings in settings.json.
package io.cloudx.stub.server

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Auction endpoint. For the ad unit named in `load.adUnitId` of the bid request:
 * - a unit whose settings say `"fill": false` gets 204 without `X-CloudX-Status` (the SDK's NO_FILL);
 * - otherwise 200 with one `cloudx` bid priced at the unit's `floor` (or the request's
 *   `load.localExtraParameters.minFloor` when higher), whose markup fits `load.format`:
 *   HTML for banner, MREC, interstitial and app open, VAST for rewarded, OpenRTB native JSON for native.
 * A missing or unknown app key gets 401, a body that is not a bid request 400, an ad unit the
 * app does not have 404.
 *
 * Response shape (what the SDK's `jsonToBidResponse` reads): `{id, seatbid:[{seat, bid:[{id, impid,
 * price, adm, crid, adomain, mtype, ext:{prebid:{meta:{adaptercode}}, cloudx:{rank, creative_type,
 * adapter_extras, bidPayload}}}]}], ext:{cloudx:{auctionPayload}}}`.
 */
class AuctionHandler(private val server: StubAdServer) : (RecordedRequest) -> StubResponse {

    override fun invoke(request: RecordedRequest): StubResponse {
        val app = server.settings.app(request.bearerKey)
            ?: return StubResponse.json("""{"error":"invalid app key"}""", 401)
        val body = try {
            JSONObject(request.body)
        } catch (e: JSONException) {
            return StubResponse.json("""{"error":"bid request is not JSON"}""", 400)
        }
        val auctionId = body.optString("id")
        val load = body.optJSONObject("load")
        val adUnitId = load?.optString("adUnitId").orEmpty()
        if (auctionId.isBlank() || adUnitId.isBlank()) {
            return StubResponse.json("""{"error":"bid request without id or load.adUnitId"}""", 400)
        }
        val adUnit = app.adUnits.firstOrNull { it.id == adUnitId }
            ?: return StubResponse.json("""{"error":"unknown ad unit $adUnitId"}""", 404)
        if (!adUnit.fill) return StubResponse.noContent()

        val format = load!!.optString("format").ifBlank { formatOf(adUnit.type) }
        val minFloor = load.optJSONObject("localExtraParameters")?.optDouble("minFloor", 0.0) ?: 0.0
        val price = maxOf(adUnit.floor, if (minFloor.isNaN()) 0.0 else minFloor)
        return StubResponse.json(bidResponse(auctionId, adUnitId, format, price, load).toString())
    }

    private fun bidResponse(
        auctionId: String,
        adUnitId: String,
        format: String,
        price: Double,
        load: JSONObject,
    ): JSONObject {
        val (creativeType, mtype, adm) = when (format) {
            "rewarded" -> Triple("VAST", MTYPE_VIDEO, vastMarkup(adUnitId))
            "native" -> Triple("NATIVE", MTYPE_NATIVE, nativeMarkup(adUnitId))
            else -> Triple("HTML", MTYPE_BANNER, htmlMarkup(adUnitId, format, load.optInt("w", 0), load.optInt("h", 0)))
        }
        val bid = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("impid", "1")
            .put("price", price)
            .put("adm", adm)
            .put("crid", "stub-creative-$adUnitId")
            .put("adomain", JSONArray().put("example.com"))
            .put("mtype", mtype)
            .put(
                "ext",
                JSONObject()
                    .put("prebid", JSONObject().put("meta", JSONObject().put("adaptercode", SEAT)))
                    .put(
                        "cloudx",
                        JSONObject()
                            .put("rank", 1)
                            .put("creative_type", creativeType)
                            .put("adapter_extras", JSONObject().put("placement_id", adUnitId))
                            .put("bidPayload", "stub-bid-payload-$adUnitId"),
                    ),
            )
        return JSONObject()
            .put("id", auctionId)
            .put("seatbid", JSONArray().put(JSONObject().put("seat", SEAT).put("bid", JSONArray().put(bid))))
            .put("ext", JSONObject().put("cloudx", JSONObject().put("auctionPayload", "stub-auction-payload-$auctionId")))
    }

    private fun htmlMarkup(adUnitId: String, format: String, w: Int, h: Int): String {
        val size = if (w > 0 && h > 0) "width:${w}px;height:${h}px;" else "width:100%;height:100%;"
        return """<html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>""" +
            """<body style="margin:0"><div id="stub-ad" style="${size}background:#1a73e8;color:#fff;""" +
            """display:flex;align-items:center;justify-content:center;font-family:sans-serif">""" +
            """Stub $format ad ($adUnitId)</div></body></html>"""
    }

    private fun vastMarkup(adUnitId: String): String {
        val base = server.baseUrl
        return """<?xml version="1.0" encoding="UTF-8"?>""" +
            """<VAST version="3.0"><Ad id="stub-$adUnitId"><InLine>""" +
            """<AdSystem>StubAdServer</AdSystem><AdTitle>Stub rewarded video ($adUnitId)</AdTitle>""" +
            """<Impression><![CDATA[$base/vast/impression]]></Impression>""" +
            """<Creatives><Creative id="stub-creative-$adUnitId"><Linear><Duration>00:00:15</Duration>""" +
            """<VideoClicks><ClickThrough><![CDATA[https://example.com]]></ClickThrough></VideoClicks>""" +
            """<MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="1280" height="720" bitrate="1500">""" +
            """<![CDATA[$base/media/stub-video.mp4]]></MediaFile></MediaFiles>""" +
            """</Linear></Creative></Creatives></InLine></Ad></VAST>"""
    }

    private fun nativeMarkup(adUnitId: String): String {
        val base = server.baseUrl
        val assets = JSONArray()
            .put(JSONObject().put("id", 1).put("title", JSONObject().put("text", "Stub native ad")))
            .put(JSONObject().put("id", 2).put("img", JSONObject().put("type", 3).put("url", "$base/media/stub-main.png").put("w", 1200).put("h", 627)))
            .put(JSONObject().put("id", 3).put("img", JSONObject().put("type", 1).put("url", "$base/media/stub-icon.png").put("w", 128).put("h", 128)))
            .put(JSONObject().put("id", 4).put("data", JSONObject().put("type", 2).put("value", "Native ad from the stand-in server ($adUnitId)")))
            .put(JSONObject().put("id", 5).put("data", JSONObject().put("type", 1).put("value", "Stub Advertiser")))
            .put(JSONObject().put("id", 6).put("data", JSONObject().put("type", 12).put("value", "Learn more")))
        return JSONObject()
            .put(
                "native",
                JSONObject()
                    .put("ver", "1.2")
                    .put("assets", assets)
                    .put("link", JSONObject().put("url", "https://example.com")),
            )
            .toString()
    }

    /** Wire format of a settings `type`, when the request names none. */
    private fun formatOf(type: String): String = when (type.uppercase()) {
        "BANNER" -> "banner"
        "MREC" -> "mrec"
        "INTERSTITIAL" -> "interstitial"
        "APP_OPEN" -> "app_open"
        "REWARDED" -> "rewarded"
        "NATIVE" -> "native"
        else -> type.lowercase()
    }

    private companion object {
        const val SEAT = "cloudx"
        const val MTYPE_BANNER = 1
        const val MTYPE_VIDEO = 2
        const val MTYPE_NATIVE = 4
    }
}
