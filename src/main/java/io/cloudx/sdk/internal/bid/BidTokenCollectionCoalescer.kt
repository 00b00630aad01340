package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Coalesces bid-token collections per network / placement / format key and caps how many
 * bounded collections run at once.
 */
internal class BidTokenCollectionCoalescer(
    private val collectOne: suspend (AdNetwork, CloudXAdFormat, String) -> CXResult<Bundle>,
    private val scope: CoroutineScope,
    private val onCollected: (AdNetwork, String, CloudXAdFormat, Bundle) -> Unit = { _, _, _, _ -> },
    launchParallelism: Int = DEFAULT_LAUNCH_PARALLELISM,
) {

  private enum class Origin { BACKGROUND, AUCTION }

  private data class Key(
      val network: AdNetwork,
      val adUnitId: String?,
      val adFormat: String?,
  )

  private class InFlight(
      val origin: Origin,
      val deferred: CompletableDeferred<CXResult<Bundle>>,
  ) {
    var claimed: Boolean = false
  }

  // A field the network's scope does not cover is left null, so for example every placement of a
  // network that is not placement-scoped shares one key.
  private fun keyFor(network: AdNetwork, adFormat: CloudXAdFormat, adUnitId: String): Key {
    val scope = network.bidTokenScope()
    return Key(
        network = network,
        adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
        adFormat = adFormat.takeIf { scope.isFormatScoped }?.name)
  }

  /**
   * Auction-time collection: claims an in-flight deferred if present (background warm-ups
   * included), otherwise starts a fresh one.
   */
  suspend fun collect(
      network: AdNetwork,
      adFormat: CloudXAdFormat,
      adUnitId: String,
      timeoutMs: Long,
  ): CXResult<Bundle> {
    val entry: InFlight?
    val deferred: Deferred<CXResult<Bundle>>
    // Claiming and starting share one lock, so a background launch cannot register the same key
    // between the lookup and the start.
    synchronized(inFlightLock) {
      entry = claimLocked(network, adFormat, adUnitId)
      // An auction with nothing to claim starts an unlisted, unbounded collection, so it never
      // waits on a launch permit and other auctions cannot join it.
      deferred = entry?.deferred
          ?: startLocked(network, adFormat, adUnitId, Origin.AUCTION, bounded = false, timeoutMs = timeoutMs)
    }
    return awaitBounded(network, deferred, timeoutMs, entry)
  }

  // Takes the in-flight entry for this key out of the map so later launches start anew.
  private fun claimLocked(network: AdNetwork, adFormat: CloudXAdFormat, adUnitId: String): InFlight? {
    val key = keyFor(network, adFormat, adUnitId)
    val entry = inFlight[key] ?: return null
    entry.claimed = true
    // Removes only if the map still maps the key to this entry.
    inFlight.remove(key, entry)
    logger.i("Claiming in-flight bid token collection for $network/$adFormat/$adUnitId")
    return entry
  }

  /** Background warm-up: starts if nothing equivalent is in-flight, else it's a no-op join. */
  fun launch(
      network: AdNetwork,
      adFormat: CloudXAdFormat,
      adUnitId: String,
      origin: LaunchOrigin,
      // Bounded collections hold a launch permit while they run.
      bounded: Boolean = true,
  ) {
    start(network, adFormat, adUnitId, Origin.BACKGROUND, bounded, null)
  }

  /** Cancels the coalescer's scope. */
  fun cancel() {
    // Cancelling the scope makes pending collections end through the completion handler in
    // startLocked, which fails their deferreds.
    scope.cancel()
  }

  private fun releaseClaim(entry: InFlight) {
    synchronized(inFlightLock) {
      entry.claimed = false
    }
  }

  private suspend fun awaitBounded(
      network: AdNetwork,
      deferred: Deferred<CXResult<Bundle>>,
      timeoutMs: Long,
      claimedEntry: InFlight? = null,
  ): CXResult<Bundle> {
    // On timeout the collection itself keeps running; only the claim is released.
    return withTimeoutOrNull(timeoutMs) { deferred.await() }
        ?: run {
          // The claimed entry was already removed from the map, so releasing the claim only resets
          // its flag; the collection keeps running and still completes its deferred.
          claimedEntry?.let(::releaseClaim)
          CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
              "Bid token collection for $network exceeded ${timeoutMs}ms")
        }
  }

  private fun start(
      network: AdNetwork,
      adFormat: CloudXAdFormat,
      adUnitId: String,
      origin: Origin,
      bounded: Boolean,
      timeoutMs: Long?,
  ): Deferred<CXResult<Bundle>> =
      synchronized(inFlightLock) {
        startLocked(network, adFormat, adUnitId, origin, bounded, timeoutMs)
      }

  private fun startLocked(
      network: AdNetwork,
      adFormat: CloudXAdFormat,
      adUnitId: String,
      origin: Origin,
      bounded: Boolean,
      timeoutMs: Long?,
  ): Deferred<CXResult<Bundle>> {
    val key = keyFor(network, adFormat, adUnitId)
    val deferred = CompletableDeferred<CXResult<Bundle>>()
    val entry = InFlight(origin, deferred)
    // Only background launches register as joinable in-flight entries.
    val listed = origin == Origin.BACKGROUND
    if (listed) {
      // A background launch joins an existing entry for the key, whatever its origin, and so never
      // starts a second collection for it.
      val existing = inFlight.putIfAbsent(key, entry)
      if (existing != null) {
        logger.i("Joining in-flight bid token collection for $network/$adFormat/$adUnitId")
        return existing.deferred
      }
    }
    // Only bounded collections take a launch permit.
    val job =
        scope.launch {
          suspend fun collectNow(): CXResult<Bundle> =
              collectOne(network, adFormat, adUnitId)
                  .onSuccess { collected -> onCollected(network, adUnitId, adFormat, collected) }

          suspend fun collectWithin(): CXResult<Bundle> =
              if (timeoutMs == null) {
                collectNow()
              } else {
                // A timeout here yields a timeout failure as the deferred's result rather than
                // leaving it open.
                withTimeoutOrNull(timeoutMs) { collectNow() }
                    ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                        "Bid token collection for $network exceeded ${timeoutMs}ms")
              }

          val result =
              if (bounded) {
                // The permit is held only while collecting, so at most launchParallelism bounded
                // collections run at once, 4 by default.
                launchPermits.withPermit { collectWithin() }
              } else {
                collectWithin()
              }
          // Remove before completing, and only if the map still holds this exact entry, so a newer
          // entry under the same key is left alone.
          if (listed) {
            inFlight.remove(key, entry)
          }
          deferred.complete(result)
        }
    // If the job ends without completing the deferred, for example because the scope was cancelled
    // before the body ran, fail it here so awaiters return at once instead of waiting out their
    // timeout.
    job.invokeOnCompletion {
      if (!deferred.isCompleted) {
        if (listed) {
          inFlight.remove(key, entry)
        }
        // The job ended without a result (e.g. the scope was cancelled before it ran):
        // fail the deferred so awaiters don't wait for their timeout.
        deferred.complete(
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                "Bid token collection scope inactive for $network"))
      }
    }
    return deferred
  }

  private val logger: CloudXLogger = CXLogger.forComponent("BidTokenCollectionCoalescer")
  private val inFlight = ConcurrentHashMap<Key, InFlight>()
  private val inFlightLock = Any()
  private val launchPermits = Semaphore(launchParallelism)
}
