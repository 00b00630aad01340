package io.cloudx.sdk.internal.ads.coordinator

/**
 * Fill source labels reported with a successful load.
 *
 * - [AUCTION] — fill from an auction.
 * - [PRELOAD] — preload fill.
 * - [PRESERVED] — preserved fill.
 */
internal object FillSource {
    /**
     * These strings are reported as the fill source, so changing a value changes what is reported.
     */
    const val AUCTION = "auction"
    const val PRELOAD = "preload"
    const val PRESERVED = "preserved"
}
