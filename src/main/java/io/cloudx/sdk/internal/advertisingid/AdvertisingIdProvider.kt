/*
 * Supplies the advertising ID and limit-ad-tracking flag from an in-memory cache, then from values
 * saved in the device ID store, and otherwise from a fresh lookup through the Play services
 * advertising ID client. A saved answer is returned at once while warmUp refreshes it in the
 * background. Concurrent refreshes share one in-flight deferred guarded by a lock. Each fetch
 * updates the cache and the store, so later calls see the newest value.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class AdvertisingIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider")
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Last known value, set both from the saved path and by every fetch.
     */
    @Volatile
    private var cached: AdvertisingIdData? = null

    /**
     * Fetch currently running, shared by all callers that arrive while it is active.
     */
    @Volatile
    private var inFlight: Deferred<AdvertisingIdData>? = null
    private val lock = Any()

    suspend fun getAdvertisingId(): AdvertisingIdData {
        cached?.let { return it }

        val persisted = withIOContext { persistedOrNull() }
        // The cache is checked again after the disk read because a concurrent fetch may have
        // filled it meanwhile, and that fresher value wins over the saved one.
        cached?.let { return it }

        return if (persisted != null) {
            cached = persisted
            warmUp()
            persisted
        } else {
            refreshAndJoin()
        }
    }

    /**
     * Starts a refresh without waiting for it; the result reaches callers only through the cache
     * and store.
     */
    fun warmUp() {
        scope.launch {
            refreshAndJoin()
        }
    }

    /**
     * Under the lock an active in-flight fetch is reused, otherwise a new one is started and
     * recorded; the await runs after the lock is released.
     */
    private suspend fun refreshAndJoin(): AdvertisingIdData = synchronized(lock) {
        inFlight?.takeIf { it.isActive }
            ?: scope.async { fetchAndStore() }.also { deferred ->
                inFlight = deferred
                // Clears the slot only if it still holds this deferred, so a newer request is not
                // dropped.
                deferred.invokeOnCompletion {
                    synchronized(lock) {
                        if (inFlight === deferred) inFlight = null
                    }
                }
            }
    }.await()

    private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
        val advertisingIdInfo = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { // TODO catch specific exceptions from ..client.getAdvertisingIdInfo()
            logger.w("Failed to get advertising ID", e)
            null
        }

        // A failed lookup or limited tracking yields the anonymous ID; for example, a lookup
        // failure gives the anonymous ID with the flag true.
        val advertisingIdData = AdvertisingIdData(
            advertisingId = advertisingIdInfo?.id?.takeIf { advertisingIdInfo.isLimitAdTrackingEnabled.not() } ?: ANONYMOUS_ADVERTISING_ID,
            isLimitAdTrackingEnabled = advertisingIdInfo?.isLimitAdTrackingEnabled ?: true
        )
        cached = advertisingIdData
        store.putString(KEY_ADVERTISING_ID, advertisingIdData.advertisingId)
        store.putBoolean(KEY_LIMIT_AD_TRACKING, advertisingIdData.isLimitAdTrackingEnabled)
        logger.i("Device IFA for test whitelisting: ${advertisingIdData.advertisingId} (LAT: ${advertisingIdData.isLimitAdTrackingEnabled})")
        advertisingIdData
    }

    /**
     * Returns null when no ID was ever stored; a missing flag defaults to true.
     */
    private fun persistedOrNull(): AdvertisingIdData? {
        val advertisingId = store.getString(KEY_ADVERTISING_ID) ?: return null
        return AdvertisingIdData(
            advertisingId = advertisingId,
            isLimitAdTrackingEnabled = store.getBoolean(KEY_LIMIT_AD_TRACKING, true)
        )
    }

    companion object {
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"

        private val singleton = ContextSingleton { context -> AdvertisingIdProvider(context) }

        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }
}
