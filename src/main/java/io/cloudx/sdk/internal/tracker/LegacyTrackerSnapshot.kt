package io.cloudx.sdk.internal.tracker

/**
 * Immutable snapshot of tracker data.
 */
internal data class LegacyTrackerSnapshot(
    val auctionId: String,
    val adUnitId: String,
    val deviceModel: String,
    val deviceOS: String,
    val osVersion: String,
    val country: String,
    val deviceIFV: String?,
    val deviceIFA: String,
)
