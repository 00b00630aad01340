package io.cloudx.sdk.internal.ads.coordinator

/**
 * Loads a preload fill. Success wraps the loaded ad in [PreloadOutcome.Loaded],
 * failure is reported as [PreloadOutcome.Failed].
 */
internal interface PreloadLoader {
    /**
     * Failures are returned as an outcome value, not thrown.
     */
    suspend fun load(): PreloadOutcome
}
