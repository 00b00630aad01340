/*
 * Holds one bidder's mutable failure counters, a success flag with its uptime, and a queue of
 * failure records.
 */
package io.cloudx.sdk.internal.tracker

import kotlin.collections.ArrayDeque

internal class MutableBidderOutcome {
    var loadFailures = 0
    var renderFailures = 0
    var hasSucceeded = false
    var lastSuccessAtUptimeMs = 0L
    val failures = ArrayDeque<BidderLoadFailureRecord>()
}
