/*
 * Builds a tracking context from a bid context, so each ad reports under its own auction, ad unit,
 * orchestration and network.
 */
@file:JvmName("AdLifecycleTrackingContextKt")

package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * The adapter label is always "cloudx", and realized-price capture is turned on only for the
 * GoogleWaterfall and GoogleAdManager networks.
 */
internal fun BidContext.toAdLifecycleTrackingContext() = AdLifecycleTrackingContext(
    auction = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adUnitType = adType.name,
        adapter = "cloudx",
        network = bid.adNetwork.networkName
    ),
    adType = adType,
    auctionPayload = auctionPayload,
    bidPayload = bidPayload,
    creativeId = bid.creativeId,
    capturesGoogleRealizedPrice = bid.adNetwork == AdNetwork.GoogleWaterfall || bid.adNetwork == AdNetwork.GoogleAdManager
)
