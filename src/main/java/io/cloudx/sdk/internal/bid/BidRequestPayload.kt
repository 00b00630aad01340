package io.cloudx.sdk.internal.bid

/**
 * Serialized body of the bid request, plus the token slots that were left empty in it
 * ([emptiedTokenSlots]).
 */
internal data class BidRequestPayload(
    val bodyJson: String,
    val emptiedTokenSlots: Set<BidTokenRefillTarget> = emptySet(),
)
