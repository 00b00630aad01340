package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd

/**
 * A wrapper whose load succeeded, the ad it loaded, and the auction telemetry it came from.
 */
internal data class LoadedAd<out T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
)
