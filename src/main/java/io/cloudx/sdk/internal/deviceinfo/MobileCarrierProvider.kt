package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Provides mobile carrier information using a resolve-and-persist pattern.
 * The carrier data is resolved once using TelephonyManager and then persisted to DeviceIdStore.
 * Subsequent access is fast via persisted data or in-memory cache.
 *
 * warmUp() resolves the data on an IO scope without blocking the caller.
 */
internal class MobileCarrierProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MobileCarrierProvider")
) {
    private val logger = CXLogger.forComponent("MobileCarrierProvider")
    private val lock = Any()

    @Volatile
    private var resolved: MobileCarrierData? = null

    /**
     * Returns the persisted carrier data from DeviceIdStore if present.
     * This enables fast access on subsequent app launches without TelephonyManager calls.
     *
     * @return The persisted carrier data, or null if not yet persisted
     */
    fun persistedOrNull(): MobileCarrierData? {
        // The presence of the carrier key alone decides the result; a missing mccmnc key still
        // yields data, with an empty mccmnc.
        if (store.contains(KEY_MOBILE_CARRIER)) {
            val carrier = store.getString(KEY_MOBILE_CARRIER) ?: ""
            val mccmnc = store.getString(KEY_MCCMNC) ?: ""
            return MobileCarrierData(carrier, mccmnc)
        }
        return null
    }

    /**
     * Resolves mobile carrier data using TelephonyManager and persists it to DeviceIdStore.
     * The result is cached in memory.
     *
     * @return The resolved mobile carrier data
     */
    fun resolveAndPersist(): MobileCarrierData {
        // The lock keeps warmUp and direct callers from resolving twice; later callers get the
        // cached instance.
        synchronized(lock) {
            // Return the cached result if already resolved
            resolved?.let { return it }

            // A failed lookup is logged and treated like a missing TelephonyManager, so both
            // fields end up empty.
            val telephonyManager = try {
                ContextCompat.getSystemService(context, TelephonyManager::class.java)
            } catch (e: Exception) {
                logger.w("Failed to get TelephonyManager", e)
                null
            }

            // Get carrier name
            val carrier = telephonyManager?.networkOperatorName ?: ""

            // Get MCC-MNC, formatted as "MCC-MNC"
            val mccmnc = telephonyManager?.simOperator?.let { op ->
                if (op.length >= 5) "${op.substring(0, 3)}-${op.substring(3)}" else ""
            } ?: ""

            // Persist to store
            store.putString(KEY_MOBILE_CARRIER, carrier)
            // Empty results are persisted too, so persistedOrNull returns them on later launches
            // and the TelephonyManager lookup is not retried.
            store.putString(KEY_MCCMNC, mccmnc)

            resolved = MobileCarrierData(carrier, mccmnc)
            return resolved!!
        }
    }

    /**
     * Resolves carrier data in background. Non-blocking; safe to call from any thread.
     */
    fun warmUp() {
        // Any failure inside resolveAndPersist surfaces in this scope rather than at the caller.
        scope.launch {
            resolveAndPersist()
        }
    }

    companion object {
        private const val KEY_MOBILE_CARRIER = "mobile_carrier"
        private const val KEY_MCCMNC = "mccmnc"

        private val singleton = ContextSingleton { context ->
            MobileCarrierProvider(context)
        }

        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}
