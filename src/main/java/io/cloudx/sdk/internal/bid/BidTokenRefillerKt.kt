/*
 * Builds a BidTokenRefiller that, when enabled, launches one REFILL collection through the
 * coalescer for each emptied target.
 */
@file:JvmName("BidTokenRefillerKt")

package io.cloudx.sdk.internal.bid

internal fun bidTokenRefiller(
    coalescer: BidTokenCollectionCoalescer,
    enabled: Boolean,
): BidTokenRefiller = object : BidTokenRefiller {
    override fun onBidRequestSent(emptied: Set<BidTokenRefillTarget>) {
        // A disabled switch starts no background collection.
        if (!enabled) return
        // Because the input is a Set, each distinct target is launched at most once per call.
        for (target in emptied) {
            coalescer.launch(target.network, target.adFormat, target.adUnitId, LaunchOrigin.REFILL, false)
        }
    }
}
