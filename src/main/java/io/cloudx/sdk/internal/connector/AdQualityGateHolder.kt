package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdWrapper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide holder for the single ad-quality gate, decoupling the public
 * [CloudXAdQualityGate] from the internal ad classes.
 */
internal object AdQualityGateHolder {
    private val logger = CXLogger.forComponent("AdQualityGateHolder")
    private val slotLock = Any()
    /**
     * Volatile so reads in get and notify see the latest gate without taking the lock.
     */
    @Volatile private var gate: CloudXAdQualityGate? = null

    fun get(): CloudXAdQualityGate? = gate

    /**
     * Writes without slotLock, so this can race with registerIfAbsent; the last write wins.
     */
    fun register(newGate: CloudXAdQualityGate?) {
        // Registering the same instance again is a no-op and logs nothing.
        if (newGate === gate) return
        gate = newGate
        if (newGate != null) {
            logger.d("Ad-quality gate registered: ${newGate::class.java.name}")
        } else {
            logger.d("Ad-quality gate cleared")
        }
    }

    /**
     * Atomically registers [newGate] only if none is currently registered.
     * Returns true if registered; false if a gate was already present (the incoming one is dropped).
     */
    fun registerIfAbsent(newGate: CloudXAdQualityGate): Boolean = synchronized(slotLock) {
        // The check and the write are under one lock, so two concurrent callers cannot both win.
        if (gate != null) return@synchronized false
        gate = newGate
        logger.d("Ad-quality gate registered: ${newGate::class.java.name}")
        true
    }

    fun clear() = register(null)

    /**
     * Builds an idempotent revoker for [wrapper]: only the first call forwards to
     * [AdWrapper.adQualityRevoker]; later calls are ignored.
     */
    fun buildRevoke(wrapper: AdWrapper): (String) -> Unit {
        // A fresh flag per call, so each revoker built for the same wrapper fires independently.
        val revoked = AtomicBoolean(false)
        return { reason ->
            if (revoked.compareAndSet(false, true)) {
                // Log-only so a throwing revoker can't escape to the caller.
                runCatching { wrapper.adQualityRevoker?.invoke(reason) }
                    .onFailure { logger.e("Ad-quality revoke threw", it) }
            }
        }
    }

    /**
     * Invokes a lifecycle hook for [wrapper] if both a gate is registered and the ad carries a
     * [CloudXAdQualityRequest]. A throwing gate is logged; a [CancellationException] is rethrown.
     */
    private inline fun notify(
        wrapper: AdWrapper,
        block: (CloudXAdQualityGate, CloudXAdQualityRequest) -> Unit,
    ) {
        // Both the gate and the request are read once, so a gate cleared mid-call still gets this
        // callback.
        val active = gate ?: return
        val request = wrapper.adQualityRequest ?: return
        try {
            block(active, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.e("Ad-quality gate lifecycle callback threw", e)
        }
    }

    fun notifyDisplayed(wrapper: AdWrapper) = notify(wrapper) { gate, request -> gate.onAdDisplayed(request) }

    fun notifyClicked(wrapper: AdWrapper) = notify(wrapper) { gate, request -> gate.onAdClicked(request) }

    fun notifyClosed(wrapper: AdWrapper) = notify(wrapper) { gate, request -> gate.onAdClosed(request) }

    fun notifyDestroyed(wrapper: AdWrapper) {
        // Clear the held request + revoker after the final destroy callback.
        notify(wrapper) { gate, request -> gate.onAdDestroyed(request) }
        // Cleared even when no gate is registered, so any later notify on this wrapper is a no-op.
        wrapper.adQualityRequest = null
        wrapper.adQualityRevoker = null
    }
}
