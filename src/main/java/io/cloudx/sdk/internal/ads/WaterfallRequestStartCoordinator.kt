/*
 * Gates vendor request starts on an externally reported snapshot. observe updates readiness and
 * revision, createPermit checks them against the caller's selected revision and captures the
 * generation, and createGate builds a NetworkRequestStartGate whose validator rechecks the permit
 * under this lock. The start is committed only if nothing changed in between. After invalidate the
 * coordinator stays inactive, so every later permit or gate start fails.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Tracks AppLovin Waterfall readiness and the selected config revision.
 *
 * Readiness and revision share one generation counter that advances on every
 * change. Passed request functions execute under the same monitor only after
 * generation and ready/revision state are both verified.
 */
internal class WaterfallRequestStartCoordinator {
    private val lock = Any()
    private var active = true
    private var generation = 0L
    private var ready = false
    private var configRevision: String? = null

    // Reads readiness and config revision from a snapshot; a parse failure counts as not ready.
    fun observe(snapshot: Bundle?) {
        val newReady = runCatching {
            val revision = snapshot?.getString(CONFIG_REVISION_KEY)?.takeIf { it.isNotBlank() }
            // Ready needs both the flag and a non-blank revision; a snapshot with ready=true but
            // no revision key counts as not ready.
            val isReady = snapshot?.getBoolean(READY_KEY, false) == true && revision != null
            isReady to revision
        }.getOrElse { false to null }

        synchronized(lock) {
            // Generation advances only on an actual change, so repeated identical snapshots keep
            // issued permits valid, while a revision change from A to B invalidates every earlier
            // permit.
            if (ready != newReady.first || configRevision != newReady.second) {
                ready = newReady.first
                configRevision = newReady.second
                generation += 1L
            }
        }
    }

    fun createPermit(selectedRevision: String): CXResult<Permit> = synchronized(lock) {
        when {
            !active -> configurationUnavailableError().toFailure()
            !ready -> readinessUnavailableError().toFailure()
            configRevision != selectedRevision -> staleRevisionError().toFailure()
            else -> Permit(generation, selectedRevision).toSuccess()
        }
    }

    fun createGate(permit: Permit): NetworkRequestStartGate =
        NetworkRequestStartGate { commit ->
            synchronized(lock) {
                when {
                    !active -> configurationUnavailableError()
                    !ready -> readinessUnavailableError()
                    // A matching revision is not enough: going from A to B and back to A raises
                    // the generation by two, so a permit taken under the first A is rejected.
                    generation != permit.generation ||
                        configRevision != permit.configRevision -> staleRevisionError()
                    else -> {
                        // Commit runs while this lock is held, so no observe or invalidate can
                        // slip in between the check and the gate becoming STARTED.
                        commit()
                        null
                    }
                }
            }
        }

    fun invalidate() {
        synchronized(lock) {
            // A second call returns early, leaving the generation unchanged.
            if (!active) return
            active = false
            ready = false
            configRevision = null
            generation += 1L
        }
    }

    private fun readinessUnavailableError(): CloudXError =
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
            "AppLovin Waterfall readiness changed before vendor invocation",
        )

    private fun staleRevisionError(): CloudXError =
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
            "Stale AppLovin Waterfall config revision",
        )

    private fun configurationUnavailableError(): CloudXError =
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
            "AppLovin Waterfall configuration is no longer active",
        )

    internal data class Permit(
        val generation: Long,
        val configRevision: String,
    )

    private companion object {
        const val READY_KEY = "ready"
        const val CONFIG_REVISION_KEY = "configRevision"
    }
}
