package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.bid.Bid

/**
 * A wrapper whose load succeeded, the ad it loaded, and the auction telemetry (and winning bid) it came from.
 */
internal data class LoadedAd<out T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    val bid: Bid? = null,
)
