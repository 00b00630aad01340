/*
 * Tracks one fullscreen ad's lifecycle for an adapter. load marks the flow started, and the
 * adapter calls markAdLoaded when the ad reports loaded. show and isAdReady check the one-hour
 * freshness window, and markTerminalDelivered records that the final callback arrived. destroy
 * reports the leak metric for a started flow whose terminal callback never came.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

/**
 * Shared load / show / readiness bookkeeping for the renderer's fullscreen bid adapters.
 *
 * A loaded ad stays ready for [ttl] from the moment it reported loaded. [leakMetricName] is
 * tracked when the adapter is destroyed while a load or show still awaits its terminal callback.
 */
internal class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakMetricName: String,
    private val ttl: Duration = FULLSCREEN_AD_TTL,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
) {
    /** Wall-clock time the ad reported loaded, or null when not loaded. */
    private var loadedAt: Long? = null
    /**
     * Set by load and never cleared, so destroy checks for a leak only after a load.
     */
    private var started = false
    private var terminalDelivered = false
    private var destroyed = false

    fun load() {
        started = true
        // A new load waits for its own terminal callback again.
        terminalDelivered = false
        fullscreenAd.load()
    }

    /** Shows the ad; returns the error to report instead when it is not ready or expired. */
    fun show(): CloudXErrorCode? {
        val loaded = loadedAt ?: return CloudXErrorCode.ADAPTER_AD_NOT_READY
        // For example, an ad loaded at 1,000 ms and shown at 3,601,000 ms is 3,600,000 ms old.
        // That equals the one-hour ttl, so it is expired.
        if (isExpired(loaded)) {
            // Cleared, so a later show reports ADAPTER_AD_NOT_READY rather than expired again.
            loadedAt = null
            return CloudXErrorCode.ADAPTER_AD_EXPIRED
        }
        // A shown ad cannot be shown again.
        loadedAt = null
        // The show flow needs its own terminal callback before destroy stops counting it as a
        // leak.
        terminalDelivered = false
        fullscreenAd.show()
        return null
    }

    val isAdReady: Boolean
        get() = isAdReady()

    /**
     * The property getter and this function would both compile to isAdReady() on the JVM; the
     * rename keeps them apart.
     */
    @JvmName("isAdReadyNow")
    fun isAdReady(): Boolean {
        val loaded = loadedAt ?: return false
        if (isExpired(loaded)) {
            // A readiness check also drops an expired ad, so the next show returns
            // ADAPTER_AD_NOT_READY, not ADAPTER_AD_EXPIRED.
            loadedAt = null
            return false
        }
        return true
    }

    fun markAdLoaded() {
        loadedAt = timeProviderService.currentTime()
    }

    fun clearAdLoaded() {
        loadedAt = null
    }

    fun markTerminalDelivered() {
        terminalDelivered = true
    }

    fun destroy() {
        // Only the first call tracks the leak and destroys the ad; later calls do nothing.
        if (destroyed) return
        destroyed = true
        if (started && !terminalDelivered) {
            rendererTelemetry.track(leakMetricName)
        }
        loadedAt = null
        fullscreenAd.destroy()
    }

    /**
     * Based on wall-clock time, so a change to the device clock shifts the expiry.
     */
    private fun isExpired(loaded: Long): Boolean =
        (timeProviderService.currentTime() - loaded).milliseconds >= ttl

    companion object {
        /** Time-to-live for a loaded fullscreen ad: 1 hour. */
        val FULLSCREEN_AD_TTL: Duration = 1.hours
    }
}
