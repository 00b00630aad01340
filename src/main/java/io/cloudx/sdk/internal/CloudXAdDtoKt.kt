/*
 * Builds CloudXAdDto instances in two ways: from an existing CloudXAd, either copied as is or with
 * placement or nativeAd replaced, and from a BidContext, whose payload strings become the adValues
 * map through cloudXAdValues. Each builder returns a new object and only reads its source.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.bid.BidContext

/**
 * Only payloads with content get a key. For example, bidPayload "x" with all other arguments left
 * at their defaults gives {bid_payload=x}.
 */
internal fun cloudXAdValues(
    auctionPayload: String = "",
    bidPayload: String = "",
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
): Map<String, String> = buildMap {
    if (auctionPayload.isNotEmpty()) put("auction_payload", auctionPayload)
    if (bidPayload.isNotEmpty()) put("bid_payload", bidPayload)
    // Arbiter payloads are checked with isNotBlank, so a whitespace-only value is dropped here,
    // while the same value passed as auctionPayload or bidPayload would pass the isNotEmpty
    // checks.
    arbiterAuctionPayload?.takeIf { it.isNotBlank() }?.let { put("arbiter_auction_payload", it) }
    arbiterBidPayload?.takeIf { it.isNotBlank() }?.let { put("arbiter_bid_payload", it) }
}

/**
 * Any CloudXAd implementation becomes a CloudXAdDto with the same property values.
 */
fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues,
)

/**
 * Internal helper: copy of this ad with placement overridden.
 */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues,
)

/** Internal helper: copy of this ad with new native ad payload. */
internal fun CloudXAd.withNativeAd(nativeAd: CloudXNativeAd?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues,
)

/**
 * networkName comes from the bid's raw network name. revenuePrecision and nativeAd take the
 * CloudXAdDto defaults.
 */
internal fun BidContext.toCloudXAd(adFormat: CloudXAdFormat, placement: String? = null): CloudXAd =
    CloudXAdDto(
        adFormat = adFormat,
        adUnitId = adUnitId,
        placement = placement,
        networkName = bid.networkNameRaw,
        networkPlacement = bid.networkPlacement,
        revenue = revenue,
        adValues = cloudXAdValues(
            auctionPayload = auctionPayload,
            bidPayload = bidPayload,
            arbiterAuctionPayload = arbiterAuctionPayload,
            arbiterBidPayload = arbiterBidPayload,
        ),
    )
