/*
 * Turns a bid response's nbr code and seat non-bid lists into one readable sentence, or into null
 * when neither carries anything. The BidResponse overload just forwards both fields, and the two
 * reason-name tables translate codes, falling back to Unknown.
 */
package io.cloudx.sdk.internal.bid

internal fun nonBidSummary(response: BidResponse): String? {
    return nonBidSummary(response.nbr, response.seatNonBids)
}

internal fun nonBidSummary(
    nbr: Int?,
    seatNonBids: List<SeatNonBid>,
): String? {
    val parts = mutableListOf<String>()

    // For example, nbr 2 adds "NBR: 2 (InvalidRequest)".
    nbr?.let { code ->
        parts += "NBR: $code (${nbrReasonName(code)})"
    }

    if (seatNonBids.isNotEmpty()) {
        // Makes one string for each nonBid across all seats; a null seat or impId prints as
        // unknown, for example "unknown=Timeout (101) for unknown".
        val seatParts = seatNonBids.flatMap { seatNonBid ->
            seatNonBid.nonBids.map { nonBid ->
                val seat = seatNonBid.seat ?: "unknown"
                val impId = nonBid.impId ?: "unknown"
                "$seat=${nonBidReasonName(nonBid.statusCode)} (${nonBid.statusCode}) for $impId"
            }
        }
        // Seats whose nonBids lists are all empty give no parts, so this check avoids adding a
        // bare label.
        if (seatParts.isNotEmpty()) {
            parts += "Seat non-bids: ${seatParts.joinToString(", ")}"
        }
    }

    val text = parts.joinToString(". ")
    // The sections are joined with ". ", and the result is null when nothing was added.
    return if (text.isEmpty()) null else text
}

private fun nonBidReasonName(code: Int): String = when (code) {
    0 -> "NoBid"
    100 -> "Error"
    101 -> "Timeout"
    103 -> "BidderUnreachable"
    300 -> "Rejected"
    301 -> "BelowFloor"
    303 -> "CategoryMappingInvalid"
    304 -> "BelowDealFloor"
    351 -> "CreativeSizeNotAllowed"
    352 -> "CreativeNotSecure"
    else -> "Unknown"
}

private fun nbrReasonName(code: Int): String = when (code) {
    0 -> "UnknownError"
    1 -> "TechnicalError"
    2 -> "InvalidRequest"
    3 -> "KnownWebSpider"
    4 -> "SuspectedNonHumanTraffic"
    5 -> "ProxyIP"
    6 -> "UnsupportedDevice"
    7 -> "BlockedPublisher"
    8 -> "UnmatchedUser"
    10 -> "DailyReaderCapMet"
    11 -> "DailyDomainCapMet"
    else -> "Unknown"
}
