package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.normalizeAndHash

/**
 * Service that fetches and processes geo-related headers from CloudX backend.
 * Returns GeoInfo.EMPTY if the API call fails.
 */
class GeoService(
    private val headerMapping: Map<String, String>,
    private val geoApi: GeoApi
) {
    /**
     * Headers absent from the response are dropped, so the result may hold fewer entries than
     * headerMapping; duplicate internal ids keep the last value.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("GeoService")

    /**
     * Fetches geo headers and processes them for bid request integration.
     *
     * @return GeoInfo object with processed headers, or GeoInfo.EMPTY if geo API failed
     */
    suspend fun fetchAndProcessGeo(): GeoInfo =
        geoApi.fetchGeoHeaders()
            .map { processGeoHeaders(it) }
            .successOrNull() ?: GeoInfo.EMPTY

    /**
     * Processes geo headers and returns both raw and processed information in a single GeoInfo object.
     *
     * @param allHeaders All headers received from geo API response
     * @return GeoInfo with processed headers for bid request and raw headers for other purposes
     */
    private fun processGeoHeaders(allHeaders: Map<String, String>): GeoInfo {
        // Map geo headers using externalId -> internalId mapping
        val processedGeoInfo = mapGeoHeaders(allHeaders)

        // Extract and process IP
        val hashedGeoIp = extractAndHashGeoIp(allHeaders)

        // Logs mapped values; the raw IP header never reaches these logs, only its hash.
        logger.i("Mapped ${processedGeoInfo.size} geo headers: $processedGeoInfo")
        logger.i("Geo IP hash: ${hashedGeoIp ?: "(none)"}")

        // Raw headers are kept whole, so GeoInfo's accessors can read keys that headerMapping does
        // not include.
        return GeoInfo(
            processedGeoInfo = processedGeoInfo,
            rawGeoInfo = allHeaders,
            hashedGeoIp = hashedGeoIp
        )
    }

    /**
     * Maps geo headers from externalId to internalId format for bid request.
     */
    private fun mapGeoHeaders(allHeaders: Map<String, String>): Map<String, String> =
        headerMapping.entries.mapNotNull { (externalId, internalId) ->
            allHeaders[externalId]?.let { value ->
                internalId to value
            }
        }.toMap()

    /**
     * Extracts IP from the raw geo headers and hashes it.
     * Returns null if IP header is not present.
     */
    private fun extractAndHashGeoIp(response: Map<String, String>): String? =
        response["x-amzn-remapped-x-forwarded-for"]?.normalizeAndHash()
}
