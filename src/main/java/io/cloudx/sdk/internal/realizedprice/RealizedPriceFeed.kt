package io.cloudx.sdk.internal.realizedprice

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Captures realized (post-impression) revenue and hands it to [RealizedPriceStore].
 * Callers forward each [CloudXRevenueData] event here; storing happens asynchronously
 * on [scope].
 *
 * A realized price is derived as revenue × 1000, i.e. a 1000-impression CPM.
 */
internal class RealizedPriceFeed(
    private val store: RealizedPriceStore,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RealizedPriceFeed"),
) {

    private val logger = CXLogger.forComponent("RealizedPriceFeed")

    /**
     * Feeds one platform [CloudXRevenueData] event. Only AdMob/GAM platform events with a
     * non-blank ad unit id, a finite positive revenue and a USD (or missing) currency are
     * stored. Returns true if it was stored.
     */
    fun accept(data: CloudXRevenueData): Boolean {
        if (data.platform != CloudXRevenuePlatform.ADMOB && data.platform != CloudXRevenuePlatform.GAM) return false
        // A null or blank ad unit id cannot key the store, so the event is dropped.
        val adUnitId = data.adUnitId?.takeIf { it.isNotBlank() } ?: return false
        val revenueUsd = data.revenue
        // NaN, infinite, zero and negative revenue are rejected here, matching the store's own
        // guard.
        if (!revenueUsd.isFinite() || revenueUsd <= 0.0) return false
        // A non-USD currency is rejected; a missing currency is treated as USD.
        val currency = data.currencyCode?.takeIf { it.isNotBlank() }
        if (currency != null && !currency.equals("USD", ignoreCase = true)) return false
        // Revenue is in major units; revenue * 1000 (impressions) yields a 1000-impression
        // realized CPM.
        store(adUnitId, revenueUsd * IMPRESSIONS_PER_CPM, data.precision?.name)
        return true
    }

    /** Stores an already derived realized [cpm] and its [precision] for [adUnitId]. */
    fun storeRealized(adUnitId: String, cpm: Double, precision: String?) =
        store(adUnitId, cpm, precision)

    private fun store(adUnitId: String, cpm: Double, precision: String?) {
        // Fire-and-forget: accept returns true before the value is persisted, and a failed write
        // is only logged.
        scope.launch {
            try {
                store.store(adUnitId, cpm, precision)
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled scope stops the job instead of logging cancellation as a
                // storage failure.
                throw ce
            } catch (e: Exception) {
                logger.w("Failed to store realized price", e)
            }
        }
    }

    private companion object {
        const val TAG = "RealizedPriceFeed"

        /** Revenue is in major units; ×1000 turns a 1-impression value into a 1000-impression CPM. */
        const val IMPRESSIONS_PER_CPM = 1000.0
    }
}
