/*
 * Pairs an ad network with a raw adapter code string.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

internal data class BidOwner(
    val adNetwork: AdNetwork,
    val rawAdaptercode: String,
)
