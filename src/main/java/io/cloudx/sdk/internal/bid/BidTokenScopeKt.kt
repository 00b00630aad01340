@file:JvmName("BidTokenScopeKt")

package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/**
 * The token scope the given ad network uses. Pangle and TaurusX are bound to the placement, Mintegral,
 * UnityAds and GoogleWaterfall to the ad format. Every other network is valid across the whole session.
 */
internal fun AdNetwork.bidTokenScope(): BidTokenScope =
    when (this) {
        // Placement scope makes the store keep one token per ad unit for these networks.
        AdNetwork.Pangle, AdNetwork.TaurusX -> BidTokenScope.PLACEMENT
        // Format scope shares one token across ad units of the same format for these networks.
        AdNetwork.Mintegral, AdNetwork.UnityAds, AdNetwork.GoogleWaterfall -> BidTokenScope.FORMAT
        else -> BidTokenScope.SESSION
    }
