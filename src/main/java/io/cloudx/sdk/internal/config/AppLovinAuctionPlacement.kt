package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdType

/**
 * An AppLovin MAX ad unit whose auction AppLovin runs itself, keyed by ad type.
 */
internal data class AppLovinAuctionPlacement(
    val adType: AdType,
    val adUnitId: String,
)
