package io.cloudx.sdk.internal.geo

/**
 * Centralized container for geo-related headers received from the Geo API.
 * Contains both raw headers from server response and processed geo information for SDK consumption.
 */
data class GeoInfo(
    val processedGeoInfo: Map<String, String>,
    private val rawGeoInfo: Map<String, String>,
    val hashedGeoIp: String?
) {
    // Computed properties with string constants
    val country: String? get() = rawGeoInfo[HEADER_KEY_COUNTRY]
    /**
     * Missing or non-numeric header values give null instead of throwing; "37.5" gives 37.5f.
     */
    val lat: Float? get() = rawGeoInfo[HEADER_KEY_LATITUDE]?.toFloatOrNull()
    val lon: Float? get() = rawGeoInfo[HEADER_KEY_LONGITUDE]?.toFloatOrNull()

    /**
     * Matches only the three-letter code, case-insensitively: "usa" counts, "US" does not.
     */
    fun isUSUser(): Boolean =
        rawGeoInfo[HEADER_KEY_COUNTRY]?.equals(COUNTRY_USA, ignoreCase = true) == true

    /**
     * The region header alone is not enough; "CA" counts only when the country is also USA.
     */
    fun isCaliforniaUser(): Boolean =
        isUSUser() && rawGeoInfo[HEADER_KEY_REGION]?.equals(REGION_CALIFORNIA, ignoreCase = true) == true

    /**
     * Based only on the gdpr-applies header being "true", not on country; a missing header means
     * false.
     */
    fun isEUUser(): Boolean =
        rawGeoInfo[HEADER_KEY_GDPR_APPLIES]?.equals("true", ignoreCase = true) == true

    companion object {
        /**
         * Returned when the geo fetch fails: every check is false and coordinates and IP hash are
         * null.
         */
        val EMPTY = GeoInfo(
            processedGeoInfo = emptyMap(),
            rawGeoInfo = emptyMap(),
            hashedGeoIp = null
        )

        // String constants for geo headers
        private const val HEADER_KEY_LATITUDE = "cloudfront-viewer-latitude"
        private const val HEADER_KEY_LONGITUDE = "cloudfront-viewer-longitude"
        private const val HEADER_KEY_REGION = "cloudfront-viewer-country-region"
        private const val HEADER_KEY_COUNTRY = "cloudfront-viewer-country-iso3"
        private const val HEADER_KEY_GDPR_APPLIES = "gdpr-applies"

        // Country/region values compared against the headers
        private const val REGION_CALIFORNIA = "CA"
        private const val COUNTRY_USA = "USA"
    }
}
