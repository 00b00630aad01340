/*
 * Keeps a quarantine flag in private shared preferences and treats it as active only while the
 * stored boot instant matches a freshly computed one. activate stores the current value, isActive
 * compares the stored value against it within a one-minute tolerance, and clear removes it. Once
 * the computed instant moves on, the stored flag simply stops matching, so nothing has to reset
 * it.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.internal.common.service.TimeProviderService

internal class ResolverQuarantine(
    private val prefs: SharedPreferences,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    companion object {
        private const val PREFS_NAME = "cloudx_resolver_quarantine"
        private const val KEY_BOOT_INSTANT = "quarantined_boot_instant"
        private const val NOT_SET = Long.MIN_VALUE

        // Largest difference between the stored and the current boot instant
        // for the quarantine to still count as belonging to the current boot.
        private const val BOOT_TOLERANCE_MS: Long = 60_000L

        fun create(context: Context): ResolverQuarantine =
            ResolverQuarantine(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
    }

    fun isActive(): Boolean {
        val stored = prefs.getLong(KEY_BOOT_INSTANT, NOT_SET)
        // Checking NOT_SET first keeps the subtraction away from Long.MIN_VALUE. Example: stored
        // 600_000 against current 640_000 differs by 40_000 and is active, while against 700_000
        // it differs by 100_000 and is not.
        return stored != NOT_SET && kotlin.math.abs(stored - currentBootInstant()) <= BOOT_TOLERANCE_MS
    }

    fun activate() {
        prefs.edit().putLong(KEY_BOOT_INSTANT, currentBootInstant()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_BOOT_INSTANT).apply()
    }

    /**
     * Example: currentTime 1_000_000 and elapsedRealtime 400_000 give 600_000, which stays fixed
     * as long as both advance together.
     */
    private fun currentBootInstant(): Long = timeProvider.currentTime() - timeProvider.elapsedRealtime()
}
