package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.CXLogger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the OpenRTB native adm JSON document into [NativeAdmAssets].
 *
 * Structure:
 *
 * ```
 * { "native": { "assets": [...], "link": { "url": "..." } } }
 * ```
 *
 * `assets[]` carries `title` ({text}), `img` ({type, url}), `data` ({type, value}) and
 * `video` assets. The native object may also be the first element of a `"native"` array
 * (`"native": [ {...} ]`), or the assets may sit at the root. All shapes are accepted.
 *
 * Parsing is defensive: missing/unknown fields map to `null`; only a fundamentally
 * unparseable document (invalid JSON) throws [org.json.JSONException].
 */
internal object NativeAdmParser {

    // OpenRTB native keys.
    private const val KEY_ASSETS = "assets"
    private const val KEY_NATIVE = "native"
    private const val KEY_LINK = "link"
    private const val KEY_URL = "url"
    private const val KEY_TITLE = "title"
    private const val KEY_TEXT = "text"
    private const val KEY_IMG = "img"
    private const val KEY_VIDEO = "video"
    private const val KEY_DATA = "data"
    private const val KEY_TYPE = "type"
    private const val KEY_VALUE = "value"

    // OpenRTB native data-asset types.
    private const val DATA_TYPE_SPONSORED = 1
    private const val DATA_TYPE_BODY = 2
    private const val DATA_TYPE_RATING = 3
    private const val DATA_TYPE_CTA = 12

    // OpenRTB native image-asset types.
    private const val IMG_TYPE_ICON = 1
    private const val IMG_TYPE_MAIN = 3

    /** Returns true if the adm native document contains a video asset (OpenRTB `asset.video`). */
    fun hasVideoAsset(adm: String): Boolean {
        if (adm.isBlank()) return false
        return try {
            // Only JSONException is caught here; a blank adm returns false before any parsing.
            val nativeObj = nativeObjectOf(JSONObject(adm))
            val assets = nativeObj.optJSONArray(KEY_ASSETS) ?: return false
            (0 until assets.length())
                .any { assets.optJSONObject(it)?.optJSONObject(KEY_VIDEO) != null }
        } catch (e: JSONException) {
            logger.w("Failed to parse adm for video detection; treating as non-video", e)
            false
        }
    }

    private val logger = CXLogger.forComponent("NativeAdmParser")

    // Tracker fields that [parse] does not consume; their presence is only reported
    // by [warnOnDroppedTrackers].
    private const val KEY_EVENT_TRACKERS = "eventtrackers"
    private const val KEY_IMP_TRACKERS = "imptrackers"
    private const val KEY_CLICK_TRACKERS = "clicktrackers"

    /**
     * Resolves the object that holds the `assets`/`link` fields from a parsed adm document.
     * Handles both `{"native": {...}}` and `{"native": [{...}]}`, and also accepts the
     * `{assets: [...]}` root form where there is no `native` wrapper at all.
     */
    private fun nativeObjectOf(root: JSONObject): JSONObject {
        // A root carrying its own assets wins over any native field, so a document with both uses
        // the root.
        if (root.has(KEY_ASSETS)) return root
        // A native value that is neither an object nor an array, or an array without an object
        // first, falls back to the root, whose assets may then be absent.
        return when (val nativeValue = root.opt(KEY_NATIVE)) {
            is JSONObject -> nativeValue
            is JSONArray -> nativeValue.optJSONObject(0) ?: root
            else -> root
        }
    }

    /**
     * Parses [adm] into [NativeAdmAssets].
     *
     * @throws JSONException if [adm] is not a valid JSON object. Individual
     * missing or malformed asset fields are skipped (defaulting to null), not thrown.
     */
    fun parse(adm: String): NativeAdmAssets {
        // This throws JSONException for invalid JSON, unlike hasVideoAsset, which turns that into
        // false.
        val nativeObj = nativeObjectOf(JSONObject(adm))

        var title: String? = null
        var body: String? = null
        var advertiser: String? = null
        var callToAction: String? = null
        var starRating: Double? = null
        var iconUrl: String? = null
        var mainImageUrl: String? = null

        val assets = nativeObj.optJSONArray(KEY_ASSETS)
        if (assets != null) {
            for (i in 0 until assets.length()) {
                val asset = assets.optJSONObject(i) ?: continue
                asset.optJSONObject(KEY_TITLE)?.let {
                    // Blank title text is skipped; if several title assets are present, the last
                    // non-blank one wins.
                    it.optString(KEY_TEXT).takeIf(String::isNotBlank)?.let { text -> title = text }
                }
                asset.optJSONObject(KEY_IMG)?.let { img ->
                    val url = img.optString(KEY_URL).takeIf(String::isNotBlank) ?: return@let
                    // A missing or non-numeric type reads as -1, so the image is ignored; types
                    // other than icon and main are dropped too.
                    when (img.optInt(KEY_TYPE, -1)) {
                        IMG_TYPE_ICON -> iconUrl = url
                        IMG_TYPE_MAIN -> mainImageUrl = url
                    }
                }
                asset.optJSONObject(KEY_DATA)?.let { data ->
                    val value = data.optString(KEY_VALUE).takeIf(String::isNotBlank) ?: return@let
                    // Only types 1, 2, 3 and 12 are kept; a repeated type overwrites the earlier
                    // value.
                    when (data.optInt(KEY_TYPE, -1)) {
                        DATA_TYPE_SPONSORED -> advertiser = value
                        DATA_TYPE_BODY -> body = value
                        // A rating that is not a number, such as "4.5 stars", becomes null and
                        // clears any rating read earlier.
                        DATA_TYPE_RATING -> starRating = value.toDoubleOrNull()
                        DATA_TYPE_CTA -> callToAction = value
                    }
                }
            }
        }

        // The link is read only from the resolved native object, and a blank url becomes null.
        val linkUrl = nativeObj.optJSONObject(KEY_LINK)
            ?.optString(KEY_URL)
            ?.takeIf(String::isNotBlank)

        // This only logs; the tracker fields stay out of NativeAdmAssets.
        warnOnDroppedTrackers(nativeObj)

        return NativeAdmAssets(
            title = title,
            body = body,
            advertiser = advertiser,
            callToAction = callToAction,
            starRating = starRating,
            iconUrl = iconUrl,
            mainImageUrl = mainImageUrl,
            linkUrl = linkUrl,
        )
    }

    /**
     * Logs a warning when the native object carries tracker fields that [parse] drops.
     */
    private fun warnOnDroppedTrackers(nativeObj: JSONObject) {
        val dropped = mutableListOf<String>()
        if (nativeObj.has(KEY_EVENT_TRACKERS)) dropped += KEY_EVENT_TRACKERS
        if (nativeObj.has(KEY_IMP_TRACKERS)) dropped += KEY_IMP_TRACKERS
        // Click trackers are looked for only inside link, not at the native object's top level.
        if (nativeObj.optJSONObject(KEY_LINK)?.has(KEY_CLICK_TRACKERS) == true) {
            dropped += "link.clicktrackers"
        }
        if (dropped.isNotEmpty()) {
            logger.w(
                "Native adm tracker fields present but dropped during parse: " +
                        dropped.joinToString() + ". Measurement gap until the parser supports them.",
            )
        }
    }
}
