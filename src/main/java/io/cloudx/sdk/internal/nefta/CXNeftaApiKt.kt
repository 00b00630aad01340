/*
 * Parses an init response body into a successful CXNeftaInitResponse.
 */
@file:JvmName("CXNeftaApiKt")

package io.cloudx.sdk.internal.nefta

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONObject

internal fun parseInitResponse(json: String): CXResult<CXNeftaInitResponse> {
    // A missing nuid key yields an empty string, while empty or non-object input throws
    // JSONException.
    val nuid = JSONObject(json).optString("nuid", "")
    return CXNeftaInitResponse(nuid = nuid).toSuccess()
}
