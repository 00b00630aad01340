package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import java.util.UUID

/**
 * Instances come only from the companion factories, since the constructor is internal; id defaults
 * to a new random UUID per bid.
 */
public abstract class CloudXArbiterBid internal constructor(
    public val id: String = UUID.randomUUID().toString(),
    public val platform: CloudXArbiterPlatform,
    public val platformName: String = platform.name,
    public val extras: Map<String, String>
) {

    public companion object {

        /**
         * Creates a CloudX participant from an existing CloudX Direct bid response.
         */
        @JvmStatic
        public fun cloudX(ad: CloudXAd): CloudXArbiterBid {
            // Fields come from the ad and its adValues map; the string casts assume any present
            // payload entry is a String.
            return CXArbiterBid(
                ad.adUnitId,
                ad.networkName,
                ad.networkPlacement,
                ad.revenue,
                ad.adValues["auction_payload"] as String? ?: "",
                ad.adValues["bid_payload"] as String? ?: "",
                ad.adValues["arbiter_auction_payload"] as String?,
                ad.adValues["arbiter_bid_payload"] as String?
            )
        }

        /**
         * Creates a CloudX participant for a LevelPlay auction result.
         *
         * @param revenue LevelPlay auction revenue; non-finite values become 0.
         * @param precision LevelPlay revenue precision.
         * @param extras additional key/value pairs.
         * Entries with blank or null keys and null values are dropped.
         */
        @JvmStatic
        @JvmOverloads
        public fun levelPlay(
            networkName: String,
            revenue: Double,
            precision: String,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            // Revenue is forced finite and extras are filtered before the bid is built, so invalid
            // inputs never reach the bid.
            return LevelPlayBid(
                networkName,
                revenue.finiteOrZero(),
                precision,
                extras.sanitizeExtras()
            )
        }

        /**
         * Creates a CloudX participant for a PubMatic OpenWrap SDK auction result.
         *
         * @param price auction price; non-finite values become 0.
         * @param partnerName optional partner name; a blank name is treated as absent.
         * @param extras additional key/value pairs.
         * Entries with blank or null keys and null values are dropped.
         */
        @JvmStatic
        @JvmOverloads
        public fun pubmatic(
            price: Double,
            partnerName: String? = null,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            return PubMaticBid(
                price.finiteOrZero(),
                partnerName?.takeIf { it.isNotBlank() },
                extras.sanitizeExtras()
            )
        }

        /**
         * Creates a custom participant.
         *
         * Entries of [extras] with blank or null keys and null values are dropped.
         */
        @JvmStatic
        @JvmOverloads
        public fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            return CustomBid(
                platformName,
                networkName,
                revenuePerImpressionUSD.finiteOrZero(),
                precision,
                extras.sanitizeExtras()
            )
        }

        /**
         * Creates an AdMob participant keyed by ad unit id.
         *
         * @param networkName reporting label for the AdMob source; defaults to "admob".
         *
         * Negative or non-finite manual prices are ignored, as is any manual
         * price when [adUnitId] is blank.
         */
        @JvmStatic
        @JvmOverloads
        public fun adMob(
            adUnitId: String,
            networkName: String = DEFAULT_ADMOB_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            // A blank networkName falls back to the default instead of being sent as is.
            return AdMobBid(
                adUnitId,
                networkName.ifBlank { DEFAULT_ADMOB_NETWORK_NAME },
                validatedManualPrice("adMob", adUnitId, manualRevenuePerImpressionUSD),
                extras.sanitizeExtras()
            )
        }

        /**
         * Creates a GAM participant keyed by ad unit id.
         *
         * @param networkName reporting label for the GAM source; defaults to "gam".
         *
         * Negative or non-finite manual prices are ignored, as is any manual
         * price when [adUnitId] is blank.
         */
        @JvmStatic
        @JvmOverloads
        public fun gam(
            adUnitId: String,
            networkName: String = DEFAULT_GAM_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            // A blank networkName falls back to the default instead of being sent as is.
            return GamBid(
                adUnitId,
                networkName.ifBlank { DEFAULT_GAM_NETWORK_NAME },
                validatedManualPrice("gam", adUnitId, manualRevenuePerImpressionUSD),
                extras.sanitizeExtras()
            )
        }

        /**
         * Returns null for an absent price, a blank ad unit id, or a negative or non-finite price.
         */
        private fun validatedManualPrice(
            factory: String,
            adUnitId: String,
            manualRevenuePerImpressionUSD: Double?
        ): Double? {
            // A blank adUnitId still yields a bid; only the manual price is removed.
            val validIdentity = adUnitId.isNotBlank()
            if (!validIdentity) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$factory adUnitId is blank, dropping any manual price; this bid cannot be priced locally or validated by the server"
                )
            }
            // The price is kept only when the ad unit id is non-blank, so a valid price such as
            // 0.5 is still dropped for a blank id; 0.0 is accepted.
            val validPrice = manualRevenuePerImpressionUSD
                ?.takeIf { validIdentity && it.isFinite() && it >= 0.0 }
            // This warning fires only when the id is valid, so a blank id produces the identity
            // warning alone and not both.
            if (manualRevenuePerImpressionUSD != null && validPrice == null && validIdentity) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$factory manualRevenuePerImpressionUSD must be finite and non-negative, ignoring $manualRevenuePerImpressionUSD"
                )
            }
            return validPrice
        }

        // Drops entries whose key is null or blank or whose value is null.
        private fun Map<String, String>.sanitizeExtras(): Map<String, String> =
            entries.mapNotNull { entry ->
                val key = entry.key as String? ?: return@mapNotNull null
                // The casts to String? let entries with null keys or values from Java callers be
                // skipped; a Kotlin map type alone would not admit them.
                val value = entry.value as String? ?: return@mapNotNull null
                // A blank key such as "  " is dropped; an empty value string is kept.
                key.takeIf { it.isNotBlank() }?.let { it to value }
            }.toMap()

        /**
         * NaN and both infinities map to 0.0, so 1.5 stays 1.5 while Double.NaN becomes 0.0.
         */
        private fun Double.finiteOrZero(): Double = takeIf { it.isFinite() } ?: 0.0

        // Default network names for AdMob/GAM participants, also used when a
        // blank networkName is given.
        private const val DEFAULT_ADMOB_NETWORK_NAME = "admob"
        private const val DEFAULT_GAM_NETWORK_NAME = "gam"
    }
}
