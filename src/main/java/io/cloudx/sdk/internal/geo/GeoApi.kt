/*
 * Async source of the geo headers map, reported as a CXResult success or failure.
 */
package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.internal.util.CXResult

/** Fetches the geo headers (`cloudfront-viewer-*`, `gdpr-applies`, ...) the CloudX backend answers with. */
fun interface GeoApi {
    suspend fun fetchGeoHeaders(): CXResult<Map<String, String>>
}
