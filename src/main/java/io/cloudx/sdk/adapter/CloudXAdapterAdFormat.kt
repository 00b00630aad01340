package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic

/**
 * Ad format type an adapter implements.
 *
 * Each static instance represents a specific ad format:
 * - BANNER: Standard banner ads
 * - MREC: Medium Rectangle ads (300x250)
 * - INTERSTITIAL: Full-screen ads
 * - REWARDED: Ads that reward the user for viewing
 * - NATIVE: Native ads
 * - NATIVE_BANNER: Native ads with banner format
 * - NATIVE_MREC: Native ads with MREC format
 * - NATIVE_REEL: Native ads with Reel format
 * - APP_OPEN: App open ads
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterAdFormat {

    /**
     * Name of the ad format.
     */
    val name: String

    /**
     * Formats are fixed constants; the private factory keeps new ones from being created outside
     * this companion.
     */
    companion object {

        @JvmStatic
        val BANNER: CloudXAdapterAdFormat = of("banner")
        @JvmStatic
        val MREC: CloudXAdapterAdFormat = of("mrec")
        @JvmStatic
        val INTERSTITIAL: CloudXAdapterAdFormat = of("interstitial")
        @JvmStatic
        val REWARDED: CloudXAdapterAdFormat = of("rewarded")
        @JvmStatic
        val NATIVE: CloudXAdapterAdFormat = of("native")
        @JvmStatic
        val NATIVE_BANNER: CloudXAdapterAdFormat = of("native_banner")
        @JvmStatic
        val NATIVE_MREC: CloudXAdapterAdFormat = of("native_mrec")
        @JvmStatic
        val NATIVE_REEL: CloudXAdapterAdFormat = of("native_reel")
        @JvmStatic
        val APP_OPEN: CloudXAdapterAdFormat = of("app_open")

        /**
         * Instances compare by identity, not name; only the shared constants below are equal to
         * themselves across callers.
         */
        private fun of(name: String) = object : CloudXAdapterAdFormat {
            override val name: String = name
            override fun toString() = name
        }

        /**
         * Maps formats to their names in argument order, keeping duplicates; for example
         * names(BANNER, MREC) gives ["banner", "mrec"], and no arguments give an empty list.
         */
        @JvmStatic
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> =
            formats.mapTo(ArrayList(formats.size)) { it.name }
    }
}
