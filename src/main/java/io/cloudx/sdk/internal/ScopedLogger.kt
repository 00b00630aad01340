package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/**
 * Component-scoped logger with optional `adUnitId` prefix.
 *
 * Forwards every call to [CXLogger] with a fixed component tag, prefixing
 * the message with the ad unit ID when one is set.
 *
 * @param component Component name (e.g. "Interstitial", "Banner")
 * @param adUnitId Ad unit ID or placement for filtering (null for SDK-level components)
 */
internal class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null,
) : CloudXLogger {

    /**
     * Formats a [message] with optional adUnitId prefix.
     *
     * **Behavior:**
     * - `adUnitId = "unit1"`, `message = "test"` → `"[unit1] test"`
     * - `adUnitId = null`, `message = "test"` → `"test"`
     */
    private fun format(message: String): String =
        if (adUnitId != null) "[$adUnitId] $message" else message

    /**
     * Every level goes through CXLogger under the fixed component tag, so any filtering by level
     * happens there and not here.
     */
    override fun v(message: String, throwable: Throwable?) =
        CXLogger.v(component, format(message), throwable)

    override fun d(message: String, throwable: Throwable?) =
        CXLogger.d(component, format(message), throwable)

    override fun i(message: String, throwable: Throwable?) =
        CXLogger.i(component, format(message), throwable)

    override fun w(message: String, throwable: Throwable?) =
        CXLogger.w(component, format(message), throwable)

    override fun e(message: String, throwable: Throwable?) =
        CXLogger.e(component, format(message), throwable)
}
