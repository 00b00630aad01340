package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Upper bound on failure records kept per bidder in the deque.
 */
private const val MAX_RETAINED_BIDDER_LOAD_FAILURES = 10

/**
 * Session depth counters for the bid request's `session` block: impressions per format and in
 * total, session duration, the time to the session's first impression, and clicks per auction.
 * The session starts when the tracker is created.
 */
internal class SessionMetricsTracker(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private val sessionStartMs = timeProvider.elapsedRealtime()
    private val impressionsByType = mutableMapOf<AdType, Int>()
    private val clickCounts = mutableMapOf<String, Int>()
    private var firstImpressionRecorded = false

    @Synchronized
    fun getMetrics(): SessionMetrics {
        fun count(type: AdType) = (impressionsByType[type] ?: 0).toFloat()
        return SessionMetrics(
            totalImpressionCount = impressionsByType.values.sum().toFloat(),
            bannerImpressionCount = count(AdType.AdView.Banner),
            mrecImpressionCount = count(AdType.AdView.MREC),
            interstitialImpressionCount = count(AdType.Interstitial),
            appOpenImpressionCount = count(AdType.AppOpen),
            rewardedImpressionCount = count(AdType.Rewarded),
            nativeImpressionCount = count(AdType.Native),
            durationSeconds = ((timeProvider.elapsedRealtime() - sessionStartMs) / 1000L).toFloat(),
        )
    }

    @Synchronized
    fun recordImpression(adType: AdType) {
        impressionsByType[adType] = (impressionsByType[adType] ?: 0) + 1
    }

    /** Milliseconds from session start to the first impression; null on every later call. */
    @Synchronized
    fun maybeRecordFirstImpression(): Long? {
        if (firstImpressionRecorded) return null
        firstImpressionRecorded = true
        return timeProvider.elapsedRealtime() - sessionStartMs
    }

    /** Clicks are numbered per auction, starting at 1. */
    @Synchronized
    fun incrementAndGetClickCount(auctionId: String): Int {
        val count = (clickCounts[auctionId] ?: 0) + 1
        clickCounts[auctionId] = count
        return count
    }
}
