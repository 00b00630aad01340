/*
 * Bundles an optional config payload, ad unit name and auction load snapshot into one value.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot

/**
 * Any field may be null, and data-class equality compares all three fields.
 */
private data class Captured(
    val configPayload: String?,
    val adUnitName: String?,
    val loadSnapshot: AuctionLoadSnapshot?
)
