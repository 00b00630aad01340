/*
 * Collects one bid token bundle for a network, ad format and ad unit through the collector wired
 * on the seam, or fails when that wiring is incomplete.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

internal suspend fun bidTokenCollect(
    bidTokenSeam: BidTokenWiringSeam,
    network: AdNetwork,
    adFormat: CloudXAdFormat,
    adUnitId: String,
): CXResult<Bundle> {
    // Reading both seam fields into locals once lets the null checks smart-cast and uses a single
    // snapshot of each.
    val provider = bidTokenSeam.providers[network]
    val collector = bidTokenSeam.collector
    return if (provider != null && collector != null) {
        // No ad-request context is available here, so none is passed.
        collector.collectOne(
            network = network,
            provider = provider,
            adUnitId = adUnitId,
            adFormat = adFormat,
            requestContext = null,
        )
    } else {
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure("Bid token collection not wired yet for $network")
    }
}
