package io.cloudx.sdk.internal.realizedprice

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * [SharedPreferences]-backed realized-price store, namespaced under its own prefs file
 * (`cloudx_gw_realized`).
 */
internal class SharedPrefsRealizedPriceStore(
    private val prefs: SharedPreferences,
) : RealizedPriceStore {

    private val logger = CXLogger.forComponent("RealizedPriceStore")

    override fun store(adUnitId: String, cpm: Double, precision: String?) {
        // Invalid input is silently ignored, so get never sees a non-positive or non-finite CPM
        // written here.
        if (adUnitId.isBlank() || !cpm.isFinite() || cpm <= 0.0) return
        // Both keys go in one edit, so the CPM and its precision are committed together; apply
        // writes to disk asynchronously.
        prefs.edit()
            .putString(adUnitId, cpm.toString())
            .putString(precisionKey(adUnitId), precision?.takeIf { it.isNotBlank() } ?: UNDEFINED)
            .apply()
    }

    override fun get(adUnitId: String): RealizedPrice? {
        if (adUnitId.isBlank()) return null
        // A missing, non-numeric or wrong-typed value yields null rather than an exception.
        val value = readString(adUnitId)?.toDoubleOrNull() ?: return null
        // Mirrors the write guard, so a stored NaN, infinite, zero or negative value reads as
        // absent.
        if (!value.isFinite() || value <= 0.0) return null
        val precision = readString(precisionKey(adUnitId)) ?: UNDEFINED
        // A blank stored precision is normalised to "undefined", the same label used on write.
        return RealizedPrice(cpm = value, precision = precision.ifBlank { UNDEFINED })
    }

    /** Enumerates every stored realized price (ad-unit id → price), skipping metadata and unreadable entries. */
    override fun entries(): Map<String, RealizedPrice> {
        val all = try {
            // Reading all entries may throw; an empty map is returned instead of failing the
            // caller.
            prefs.all
        } catch (e: Exception) {
            logger.w("Failed to enumerate realized prices", e)
            return emptyMap()
        }
        val out = LinkedHashMap<String, RealizedPrice>()
        for (key in all.keys) {
            // Skips the companion precision entries so each ad unit appears once; an ad unit id
            // ending in ".precision" would be skipped too.
            if (key.endsWith(PRECISION_SUFFIX)) continue
            get(key)?.let { out[key] = it }
        }
        return out
    }

    /**
     * Reads a stored string, tolerating a value stored under a different type: an
     * unreadable or wrong-typed entry yields null instead of an exception.
     */
    private fun readString(key: String): String? = try {
        prefs.getString(key, null)
    } catch (e: Exception) {
        logger.w("Ignoring unreadable realized-price entry for $key", e)
        null
    }

    private fun precisionKey(adUnitId: String) = "$adUnitId$PRECISION_SUFFIX"

    companion object {
        private const val PREFS_NAME = "cloudx_gw_realized"
        private const val PRECISION_SUFFIX = ".precision"
        private const val UNDEFINED = "undefined"

        /** Builds a store backed by its own SharedPreferences file. */
        fun from(context: Context): SharedPrefsRealizedPriceStore =
            SharedPrefsRealizedPriceStore(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
    }
}
