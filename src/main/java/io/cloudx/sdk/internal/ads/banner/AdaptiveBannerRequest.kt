/*
 * Holds an inline adaptive banner width and optional maximum height, and serializes them to JSON.
 */
package io.cloudx.sdk.internal.ads.banner

import org.json.JSONObject

/** An inline adaptive banner request. */
internal data class AdaptiveBannerRequest(
    val widthDp: Int,
    val maxHeightDp: Int?,
) {
    /**
     * The maxHeight key is left out entirely when maxHeightDp is null.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("type", "inline")
            .put("w", widthDp)
            .apply { maxHeightDp?.let { put("maxHeight", it) } }
}
