package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.withTimeoutOrNull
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
     * Asks the gate about [loaded] right before it is shown: builds its [CloudXAdQualityRequest],
     * attaches it and a revoker to the wrapper, and waits up to the gate's timeout. Returns false
     * only for [CloudXAdQualityVerdict.Blocked] or a revoke before the verdict; no gate, a null
     * verdict, a timeout or a throwing gate let the show go on.
     */
    suspend fun allowsShow(loaded: LoadedAd<AdWrapper>, placement: String?): Boolean {
        val active = gate ?: return true
        val wrapper = loaded.wrapper
        val ad = loaded.ad
        var revokedReason: String? = null
        wrapper.adQualityRevoker = { reason ->
            logger.i("Ad-quality gate revoked ${ad.adUnitId}: $reason")
            revokedReason = reason
        }
        val revoke = buildRevoke(wrapper)
        val request = CloudXAdQualityRequest(
            adObject = ad,
            adapter = wrapper,
            adFormat = ad.adFormat,
            adUnitId = ad.adUnitId,
            adUnitName = loaded.telemetry?.auction?.adUnitName.orEmpty(),
            placementName = placement,
            networkPlacement = ad.networkPlacement,
            adNetwork = ad.networkName,
            bidId = loaded.bid?.id.orEmpty(),
            auctionId = loaded.telemetry?.auction?.auctionId.orEmpty(),
            price = ad.revenue,
            creativeId = loaded.bid?.creativeId,
            networkCreativeId = null,
            bidPayload = ad.adValues["bid_payload"],
            revoke = { reason -> revoke(reason.orEmpty()) },
        )
        wrapper.adQualityRequest = request
        val verdict = try {
            withTimeoutOrNull(active.getEvaluationTimeoutMs()) { active.evaluate(request) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.e("Ad-quality gate evaluate threw", e)
            null
        }
        if (verdict == null) logger.d("No ad-quality verdict for ${ad.adUnitId}; showing")
        if (verdict is CloudXAdQualityVerdict.Blocked) logger.i("Ad-quality gate blocked ${ad.adUnitId}: ${verdict.reason}")
        return verdict !is CloudXAdQualityVerdict.Blocked && revokedReason == null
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
