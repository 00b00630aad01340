/*
 * Compares two config values by walking their structure, because Bundles held in config parts do
 * not compare by content under ==. deepEquals dispatches on runtime types and recurses into maps,
 * lists, Bundle values and the config types that carry Bundles; everything else falls back to ==.
 * Ad units and load plans are compared by field-by-field helpers.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle

/**
 * Value equality for config parts: Bundles compare by content (Bundle has no equals of its own),
 * and maps, lists and data classes holding Bundles are compared through their members.
 */
internal object ConfigEquality {

    fun deepEquals(a: Any?, b: Any?): Boolean = when {
        // The same reference, including two nulls, is equal; a single null is not.
        a === b -> true
        a == null || b == null -> false
        a is Bundle && b is Bundle -> bundleEquals(a, b)
        a is Map<*, *> && b is Map<*, *> ->
            a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
        a is List<*> && b is List<*> ->
            a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        a is Config.Bidder && b is Config.Bidder ->
            deepEquals(a.initData, b.initData) && a.copy(initData = b.initData) == b
        a is Config.Mediator && b is Config.Mediator ->
            deepEquals(a.initData, b.initData) && a.copy(initData = b.initData) == b
        a is Config.AdUnit && b is Config.AdUnit -> adUnitEquals(a, b)
        else -> a == b
    }

    private fun bundleEquals(a: Bundle, b: Bundle): Boolean {
        // Matching key sets are checked before any value, so a key present in only one Bundle
        // fails early.
        if (a.size() != b.size() || a.keySet() != b.keySet()) return false
        @Suppress("DEPRECATION")
        return a.keySet().all { key ->
            val va = a.get(key)
            val vb = b.get(key)
            when {
                // Arrays compare by reference under ==, so they are compared element by element
                // instead. getOrNull returns null when b is shorter, and the size check after all
                // catches b being longer.
                va is Array<*> && vb is Array<*> -> va.indices.all { deepEquals(va[it], vb.getOrNull(it)) } && va.size == vb.size
                else -> deepEquals(va, vb)
            }
        }
    }

    // AdUnit is not a data class, so units compare by type and fields.
    private fun adUnitEquals(a: Config.AdUnit, b: Config.AdUnit): Boolean {
        // Different subclasses are never equal, which also makes the casts of b below hold.
        if (a.javaClass != b.javaClass) return false
        val common = a.id == b.id && a.name == b.name &&
            a.bidResponseTimeoutMillis == b.bidResponseTimeoutMillis &&
            a.adapterLoadTimeoutMillis == b.adapterLoadTimeoutMillis &&
            a.bidRequestMaxRetries == b.bidRequestMaxRetries &&
            a.arbiterEnabled == b.arbiterEnabled && a.adCacheEnabled == b.adCacheEnabled &&
            a.cacheTtlMs == b.cacheTtlMs && a.preloadEnabled == b.preloadEnabled &&
            a.maxConcurrentLoads == b.maxConcurrentLoads && a.postBidEnabled == b.postBidEnabled &&
            loadPlanEquals(a.loadPlan, b.loadPlan)
        if (!common) return false
        // Per-subtype fields come next; Native is compared on the common fields only.
        return when (a) {
            is Config.AdUnit.AdView -> (b as Config.AdUnit.AdView).let {
                a.refreshRateMillis == it.refreshRateMillis && a.autoRefreshDisabled == it.autoRefreshDisabled
            }
            is Config.AdUnit.Interstitial -> a.showConfirmationTimeoutMillis == (b as Config.AdUnit.Interstitial).showConfirmationTimeoutMillis
            is Config.AdUnit.AppOpen -> a.showConfirmationTimeoutMillis == (b as Config.AdUnit.AppOpen).showConfirmationTimeoutMillis
            is Config.AdUnit.Rewarded -> (b as Config.AdUnit.Rewarded).let {
                a.showConfirmationTimeoutMillis == it.showConfirmationTimeoutMillis &&
                    a.reward.amount == it.reward.amount && a.reward.label == it.reward.label
            }
            is Config.AdUnit.Native -> true
        }
    }

    private fun loadPlanEquals(a: Config.LoadPlan?, b: Config.LoadPlan?): Boolean {
        // Two null plans are equal; a null plan and a non-null plan are not.
        if (a == null || b == null) return a === b
        // The post-bid mediator is appended as one more attempt list, empty when absent. Example:
        // groups [[A],[B]] with postBid P give [[A],[B],[P]], so plans with and without post-bid
        // differ even when their groups are equal.
        val attemptsA = a.groups.map { g -> g.mediators } + listOf(listOfNotNull(a.postBid))
        val attemptsB = b.groups.map { g -> g.mediators } + listOf(listOfNotNull(b.postBid))
        if (attemptsA.size != attemptsB.size) return false
        return attemptsA.indices.all { i ->
            val x = attemptsA[i]
            val y = attemptsB[i]
            x.size == y.size && x.indices.all { j ->
                val m = x[j]
                val n = y[j]
                // Mediators compare by class, names, timeout and extras; extras go through
                // deepEquals so that Bundle and nested values compare by content.
                m.javaClass == n.javaClass && m.mediatorName == n.mediatorName &&
                    m.mediatorDisplayName == n.mediatorDisplayName && m.timeoutMs == n.timeoutMs &&
                    deepEquals(m.mediatorExtras, n.mediatorExtras)
            }
        }
    }
}
