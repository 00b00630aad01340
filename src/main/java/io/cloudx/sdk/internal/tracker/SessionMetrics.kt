/*
 * Holds one session's impression counts per ad format, a total count and the session length in
 * seconds, all stored as Float values.
 */
package io.cloudx.sdk.internal.tracker

internal data class SessionMetrics(
    val totalImpressionCount: Float,
    val bannerImpressionCount: Float,
    val mrecImpressionCount: Float,
    val interstitialImpressionCount: Float,
    val appOpenImpressionCount: Float,
    val rewardedImpressionCount: Float,
    val nativeImpressionCount: Float,
    val durationSeconds: Float
)
