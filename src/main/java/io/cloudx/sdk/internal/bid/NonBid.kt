/*
 * Pairs a nullable impId with a statusCode, which nonBidSummary turns into a reason name.
 */
package io.cloudx.sdk.internal.bid

data class NonBid(
    val impId: String?,
    val statusCode: Int,
)
