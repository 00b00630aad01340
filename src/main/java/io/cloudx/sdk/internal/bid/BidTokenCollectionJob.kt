/*
 * Runs one adapter bid-token collection for a flight and always completes its shared deferred.
 * `collect` runs the adapter call, under a `launchPermits` permit when bounded and under
 * `withTimeoutOrNull` when a timeout is given. A timeout becomes a timeout failure, and a thrown
 * error becomes an internal-error failure. Then, under `inFlightLock`, it drops the map entry and
 * reads `claimed`, stores an unclaimed background token through `onCollected`, and completes
 * `fresh`.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One single-flight token collection. It bounds the adapter call by the request timeout when one
 * is given, holds one permit of the shared launch budget around that call when bounded, stores a
 * non-empty background token only while the flight is unclaimed, and ALWAYS completes `fresh`.
 *
 * Every follower merely awaits that deferred. On completion the entry leaves the single-flight
 * map under the coalescer's lock before the result is delivered.
 *
 * If the collection itself fails, the failure is logged, the entry is removed and `fresh` is
 * completed with a failed result; cancellation is rethrown afterwards.
 */
internal class BidTokenCollectionJob(
    private val timeoutMs: Long?,
    private val network: AdNetwork,
    private val coalescer: BidTokenCollectionCoalescer,
    private val listed: Boolean,
    private val key: BidTokenCollectionCoalescer.Key,
    private val entry: BidTokenCollectionCoalescer.InFlight,
    private val fresh: CompletableDeferred<CXResult<Bundle>>,
    private val bounded: Boolean,
    private val adFormat: CloudXAdFormat,
    private val adUnitId: String,
    private val origin: BidTokenCollectionCoalescer.Origin,
) {
    suspend fun collect() {
        val captured = try {
            val adapterCall: suspend () -> CXResult<Bundle> = {
                if (bounded) {
                    // `withPermit` suspends until a permit is free and releases it when the call
                    // returns or throws; unbounded flights skip the budget entirely.
                    coalescer.launchPermits.withPermit {
                        coalescer.collectOne(network, adFormat, adUnitId)
                    }
                } else {
                    coalescer.collectOne(network, adFormat, adUnitId)
                }
            }

            // Non-cancellation failures of the adapter call are captured here and rethrown
            // outside the timeout block.
            var threw: Throwable? = null
            // `guarded` turns any non-cancellation failure into null. Because a timeout also
            // yields null, the caught error is checked first.
            val guarded: suspend () -> CXResult<Bundle>? = {
                try {
                    adapterCall()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    threw = t
                    null
                }
            }

            val collected = if (timeoutMs != null) {
                // On expiry the block is cancelled and null is returned. `guarded` rethrows that
                // cancellation, so it ends here instead of reaching the outer catch.
                withTimeoutOrNull(timeoutMs) {
                    guarded()
                }
            } else {
                guarded()
            }
            // An adapter that throws, say, IllegalStateException ends up as ADAPTER_INTERNAL_ERROR
            // through the catch below, not as a timeout.
            threw?.let { throw it }
            // When `timeoutMs` is null, `collected` can only be null if `threw` was set and
            // already rethrown, so this failure comes only from an expired timeout.
            collected ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                "Bid token collection for $network did not answer within ${timeoutMs}ms",
            )
        } catch (t: Throwable) {
            // A throwable before completion would strand every follower; cancellation still
            // propagates after `fresh` is completed. Log unconditionally so the failure is visible.
            coalescer.logger.e(
                "Bid token collection did not complete for $network",
                t,
            )
            // The two-argument remove deletes the entry only if the key still maps to this flight,
            // leaving a newer flight for the same key in place.
            if (listed) coalescer.inFlight.remove(key, entry)
            fresh.complete(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                    "Bid token collection did not complete for $network: ${t.message}",
                    t,
                )
            )
            if (t is CancellationException) throw t
            return
        }

        // Remove the map entry only while it is still this flight's, and read under the same
        // lock whether the flight has been claimed.
        val unclaimed = synchronized(coalescer.inFlightLock) {
            if (listed) coalescer.inFlight.remove(key, entry)
            // Reading `claimed` in the same synchronized block as the removal ties the decision to
            // store to the moment the flight leaves the map.
            !entry.claimed
        }

        // Store only a non-empty token collected in the background for an unclaimed flight.
        val storedFailure = captured.successOrNull()
            ?.takeIf { !it.isEmpty() }
            ?.takeIf { origin == BidTokenCollectionCoalescer.Origin.BACKGROUND && unclaimed }
            ?.let { bundle ->
                try {
                    // Only the background origin stores a token. A failure here is logged and
                    // returned, not thrown, so `fresh` still completes below.
                    coalescer.onCollected(network, adUnitId, adFormat, bundle)
                } catch (t: Throwable) {
                    coalescer.logger.e(
                        "Storing collected bid token failed for $network",
                        t,
                    )
                    // The throwable becomes `storedFailure`; anything other than a cancellation is
                    // dropped after logging.
                    t
                }
            }

        // Completing `fresh` comes after the map is cleaned and the store is written, so every
        // follower arrives behind both of them.
        fresh.complete(captured)
        // Rethrow a cancellation from the store only after `fresh` is completed; rethrowing any
        // earlier would strand the followers.
        if (storedFailure is CancellationException) throw storedFailure
    }
}
