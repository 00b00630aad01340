package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork

/**
 * One network together with the ad unit it spent its token for, identifying the per-network
 * background refill target. A Set of these is deduplicated by all fields, so each distinct target
 * refills at most once.
 *
 * Keyed by the per-network [adUnitId], never the CloudX placement id.
 */
internal data class BidTokenRefillTarget(val network: AdNetwork, val adUnitId: String, val adFormat: CloudXAdFormat)
