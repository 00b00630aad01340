/*
 * Holds the optional ILRD tracker, Nefta service and arbiter service made by an
 * OptionalServiceBuilder, and swaps them as the config changes. install builds all three, while
 * reconcile rebuilds only those whose relevant Config fields differ between the previous and
 * current config. Both run under one mutex, so replacements never interleave. A separate monitor
 * guards the fields against stop(), which may come from any thread. After stop, no replace step
 * publishes anything, and services built in the meantime are shut down.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class OptionalServices(
    private val builder: OptionalServiceBuilder
) {
    /**
     * Serializes install and reconcile; it is a coroutine Mutex because the replace steps suspend
     * while holding it.
     */
    private val reconcileMutex = Mutex()
    /**
     * Guards stopped and the field writes; it is held only for short swaps, never across builder
     * calls or the stopping of services.
     */
    private val lifecycleLock = Any()

    @Volatile
    var ilrdTracker: IlrdTracker? = null
        private set

    @Volatile
    var neftaService: CXNeftaService? = null
        private set

    @Volatile
    var arbiterService: ArbiterService? = null
        private set

    private var stopped = false

    suspend fun install(config: Config) {
        reconcileMutex.withLock {
            replaceIlrd(config)
            replaceNefta(config)
            replaceArbiter(config)
        }
    }

    suspend fun reconcile(previous: Config, current: Config) {
        reconcileMutex.withLock {
            // ILRD is rebuilt only when the revenue endpoint appears or disappears, e.g. null to a
            // URL, or the account changes; one URL replaced by another does not trigger it.
            if (
                (previous.sdkAdRevenueEndpointUrl == null) !=
                (current.sdkAdRevenueEndpointUrl == null)
                || previous.accountName != current.accountName
            ) {
                replaceIlrd(current)
            }

            if (
                previous.neftaInitUrl != current.neftaInitUrl
                || previous.country != current.country
            ) {
                replaceNefta(current)
            }

            if (
                previous.arbiterEndpointUrl != current.arbiterEndpointUrl
                || previous.arbiterTimeoutMs != current.arbiterTimeoutMs
            ) {
                replaceArbiter(current)
            }
        }
    }

    fun stop() {
        val trackerToStop: IlrdTracker?
        val neftaToStop: CXNeftaService?
        synchronized(lifecycleLock) {
            // A second stop returns here without touching any service.
            if (stopped) return
            stopped = true
            trackerToStop = ilrdTracker
            neftaToStop = neftaService
            ilrdTracker = null
            neftaService = null
            arbiterService = null
        }
        // Outgoing services are stopped after the lock is released, so their shutdown never runs
        // while holding it.
        trackerToStop?.stop()
        neftaToStop?.cancel()
    }

    private suspend fun replaceIlrd(config: Config) {
        val old = synchronized(lifecycleLock) {
            if (stopped) {
                return
            }
            val tracker = ilrdTracker
            // The field is cleared before the replacement is built, so readers see null during the
            // swap rather than the outgoing tracker.
            ilrdTracker = null
            tracker
        }
        // State handed off by the old tracker is passed to the replacement through adopt; if the
        // builder returns null, nothing adopts it.
        val retained = old?.handOff()
        val replacement = builder.ilrd(config)
        if (retained != null) replacement?.adopt(retained)

        // stop() may have run during the build; then the replacement is never published and is
        // stopped here instead.
        val published = synchronized(lifecycleLock) {
            if (stopped) {
                false
            } else {
                ilrdTracker = replacement
                true
            }
        }
        if (!published) replacement?.stop()
    }

    private suspend fun replaceNefta(config: Config) {
        val old = synchronized(lifecycleLock) {
            if (stopped) {
                return
            }
            val service = neftaService
            neftaService = null
            service
        }
        // Unlike the tracker, the old Nefta service is cancelled outright before its replacement
        // is built, with no state carried over.
        old?.cancel()
        val replacement = builder.nefta(config)
        val published = synchronized(lifecycleLock) {
            if (stopped) {
                false
            } else {
                neftaService = replacement
                true
            }
        }
        if (!published) replacement?.cancel()
    }

    private fun replaceArbiter(config: Config) {
        synchronized(lifecycleLock) {
            if (stopped) {
                return
            }
            arbiterService = null
        }
        // The arbiter has no shutdown step, so a replacement built after stop() is simply left
        // unpublished.
        val replacement = builder.arbiter(config)
        synchronized(lifecycleLock) {
            if (!stopped) {
                arbiterService = replacement
            }
        }
    }

    companion object {
        fun empty(): OptionalServices =
            OptionalServices(OptionalServiceBuilder.None)
    }
}
