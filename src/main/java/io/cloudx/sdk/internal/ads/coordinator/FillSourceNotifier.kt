package io.cloudx.sdk.internal.ads.coordinator

/**
 * Reports an `adLoaded` together with its fill source label
 * ([io.cloudx.sdk.internal.ads.coordinator.FillSource.AUCTION] / [io.cloudx.sdk.internal.ads.coordinator.FillSource.PRELOAD]
 * / [io.cloudx.sdk.internal.ads.coordinator.FillSource.PRESERVED]).
 */
interface FillSourceNotifier {
    /**
     * fillSource is expected to be one of the FillSource labels; the string type does not enforce
     * this.
     */
    fun notifyLoadSuccess(
        adUnitId: String,
        auctionId: String,
        fillSource: String,
    )
}
