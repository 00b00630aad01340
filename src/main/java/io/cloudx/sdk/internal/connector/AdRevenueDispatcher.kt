/*
 * Sends each paid-ad revenue event to an optional per-ad listener and to the globally registered
 * listeners, which include the connectors registered by AdRevenueConnectorResolver. Registration
 * and removal are serialized on globalListeners, while dispatch iterates the copy-on-write lists
 * without locking. A test-mode provider can suppress every callback, and connector listeners are
 * skipped for ads whose bidder is in the disabled set. A throwing listener is logged and reported
 * to telemetry without stopping the others, and clear resets all of this state.
 */
package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.toAdNetwork
import java.util.concurrent.CopyOnWriteArrayList

internal object AdRevenueDispatcher {

    private val logger = CXLogger.forComponent("AdRevenueDispatcher")
    /**
     * Holds every registered listener in registration order. Connectors are also kept here, so
     * connectorListeners is a subset used only for filtering.
     */
    private val globalListeners = CopyOnWriteArrayList<CloudXAdRevenueListener>()

    /** Listeners registered as revenue connectors; they skip ads of [connectorDisabledBidders]. */
    private val connectorListeners = CopyOnWriteArrayList<CloudXAdRevenueListener>()

    @Volatile
    private var connectorDisabledBidders: Set<AdNetwork> = emptySet()

    /** Bidders whose ad revenue must not reach the revenue connectors. */
    fun setConnectorDisabledBidders(bidders: Set<AdNetwork>) {
        // Copies the argument, so later changes to the caller's set do not affect dispatch.
        connectorDisabledBidders = bidders.toSet()
    }

    @Volatile
    private var testModeProvider: () -> Boolean = { false }

    fun setTestModeProvider(provider: () -> Boolean) {
        testModeProvider = provider
    }

    fun register(listener: CloudXAdRevenueListener, isConnector: Boolean = false) {
        synchronized(globalListeners) {
            // The identity check makes a second register of the same instance a no-op, even with a
            // different isConnector flag. Equal but distinct objects are both added.
            if (globalListeners.none { it === listener }) {
                globalListeners.add(listener)
                if (isConnector) connectorListeners.add(listener)
                logger.d("Registered global ad-revenue listener: ${listener::class.java.name}")
            }
        }
    }

    fun unregister(listener: CloudXAdRevenueListener) {
        synchronized(globalListeners) {
            globalListeners.removeAll { it === listener }
            connectorListeners.removeAll { it === listener }
        }
    }

    val size: Int
        get() = globalListeners.size

    fun dispatch(cloudXAd: CloudXAd, perAdListener: CloudXAdRevenueListener?) {
        if (suppressedForTestMode(cloudXAd)) return
        perAdListener?.let { notify(it, cloudXAd) }
        // For example, if networkName maps to a bidder in the disabled set, connectors are skipped
        // for this ad, while the other global listeners and the per-ad listener still receive it.
        val connectorsDisabled = cloudXAd.networkName.toAdNetwork() in connectorDisabledBidders
        for (listener in globalListeners) {
            if (connectorsDisabled && connectorListeners.any { it === listener }) continue
            notify(listener, cloudXAd)
        }
    }

    /**
     * Applies the same test-mode check as dispatch, but notifies only the given listener and never
     * the global ones.
     */
    fun dispatchToAdListener(cloudXAd: CloudXAd, listener: CloudXAdRevenueListener?) {
        if (suppressedForTestMode(cloudXAd)) return
        listener?.let { notify(it, cloudXAd) }
    }

    /**
     * Returns true, and logs the skipped ad, when the test-mode provider reports that
     * revenue callbacks must be suppressed.
     */
    private fun suppressedForTestMode(cloudXAd: CloudXAd): Boolean {
        if (!testModeProvider()) return false
        logger.i(
            "Ad revenue callback skipped: session is in test mode " +
                "(adUnitId=${cloudXAd.adUnitId}, placement=${cloudXAd.placement}, bidder=${cloudXAd.networkName})"
        )
        return true
    }

    private fun notify(listener: CloudXAdRevenueListener, cloudXAd: CloudXAd) {
        // A throwing listener is reported and skipped so the remaining listeners still run.
        try {
            listener.onAdRevenuePaid(cloudXAd)
        } catch (e: LinkageError) {
            reportFailure(listener, e.message ?: "link failure", e)
        } catch (e: Exception) {
            reportFailure(listener, e.message ?: e::class.java.simpleName, e)
        }
    }

    fun clear() {
        globalListeners.clear()
        connectorListeners.clear()
        connectorDisabledBidders = emptySet()
        testModeProvider = { false }
    }

    private fun reportFailure(listener: CloudXAdRevenueListener, message: String, cause: Throwable) {
        val className = listener::class.java.name
        logger.e("Global ad-revenue listener threw, skipping: $className", cause)
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.GlobalAdRevenueListenerError(
                className = className,
                error = TelemetryError(
                    errorCode = CloudXErrorCode.INTERNAL_ERROR.code,
                    errorMessage = message,
                    errorCause = cause.toString(),
                ),
            )
        )
    }
}
