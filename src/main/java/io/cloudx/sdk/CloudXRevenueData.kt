package io.cloudx.sdk

/**
 * Revenue data for one ad impression.
 *
 * @property platform Monetization platform.
 * @property revenue Revenue for this impression; [Double.NaN] / infinite becomes 0.
 * @property currencyCode Optional ISO 4217 code for the revenue currency.
 * @property adFormat Ad format (e.g. `banner`, `rewarded`).
 * @property precision Precision of the revenue value, when known.
 * @property networkName Bidder / network name.
 * @property adUnitId CloudX ad unit identifier.
 * @property thirdPartyAdPlacementId Partner placement or unit identifier.
 * @property creativeId Creative identifier when the network reports it.
 * @property networkPlacement Network-specific placement metadata, when provided.
 * @property countryCode ISO 3166-1 alpha-2 country code.
 * @property userSegment Segment identifier when configured.
 */
public class CloudXRevenueData private constructor(
    public val platform: CloudXRevenuePlatform,
    public val revenue: Double,
    public val currencyCode: String?,
    public val adFormat: String,
    public val precision: CloudXRevenuePrecision?,
    public val networkName: String?,
    public val adUnitId: String?,
    public val thirdPartyAdPlacementId: String?,
    public val creativeId: String?,
    public val networkPlacement: String?,
    public val countryCode: String?,
    public val userSegment: String?,
) {
    /**
     * The three constructor values are fixed for the life of the builder; every other field starts
     * null and stays null in the result unless its setter is called.
     */
    public class Builder(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {
        /**
         * Optional fields are mutable and each setter overwrites, so the last call wins and
         * passing null clears an earlier value.
         */
        private var currencyCode: String? = null
        private var precision: CloudXRevenuePrecision? = null
        private var networkName: String? = null
        private var adUnitId: String? = null
        private var thirdPartyAdPlacementId: String? = null
        private var networkPlacement: String? = null
        private var creativeId: String? = null
        private var countryCode: String? = null
        private var userSegment: String? = null

        /**
         * Each setter returns the same builder instance, so calls chain and one builder can call
         * build more than once, each time making a new object from the current values.
         */
        public fun currencyCode(currencyCode: String?): Builder = apply {
            this.currencyCode = currencyCode
        }

        public fun precision(precision: CloudXRevenuePrecision?): Builder = apply {
            this.precision = precision
        }

        public fun networkName(networkName: String?): Builder = apply {
            this.networkName = networkName
        }

        public fun adUnitId(adUnitId: String?): Builder = apply {
            this.adUnitId = adUnitId
        }

        public fun thirdPartyAdPlacementId(thirdPartyAdPlacementId: String?): Builder = apply {
            this.thirdPartyAdPlacementId = thirdPartyAdPlacementId
        }

        public fun networkPlacement(networkPlacement: String?): Builder = apply {
            this.networkPlacement = networkPlacement
        }

        public fun creativeId(creativeId: String?): Builder = apply {
            this.creativeId = creativeId
        }

        public fun countryCode(countryCode: String?): Builder = apply {
            this.countryCode = countryCode
        }

        public fun userSegment(userSegment: String?): Builder = apply {
            this.userSegment = userSegment
        }

        /**
         * Revenue is checked here rather than in the constructor or builder, so NaN or infinite
         * input is kept until build and then stored as 0.0. Example: revenue 1.0/0.0 builds with
         * revenue 0.0, while 0.0025 stays 0.0025.
         */
        public fun build(): CloudXRevenueData = CloudXRevenueData(
            platform = platform,
            revenue = finiteOrZero(revenue),
            currencyCode = currencyCode,
            adFormat = adFormat,
            precision = precision,
            networkName = networkName,
            adUnitId = adUnitId,
            thirdPartyAdPlacementId = thirdPartyAdPlacementId,
            creativeId = creativeId,
            networkPlacement = networkPlacement,
            countryCode = countryCode,
            userSegment = userSegment,
        )

        /**
         * Only NaN and positive or negative infinity map to 0.0; negative finite values pass
         * through unchanged.
         */
        private fun finiteOrZero(value: Double): Double =
            if (value.isFinite()) value else 0.0
    }

    /**
     * Static for Java callers, so they can call CloudXRevenueData.builder(...) without going
     * through Companion.
     */
    public companion object {
        @JvmStatic
        public fun builder(
            platform: CloudXRevenuePlatform,
            revenue: Double,
            adFormat: String,
        ): Builder = Builder(platform = platform, revenue = revenue, adFormat = adFormat)
    }
}
