package io.cloudx.sdk

/**
 * Lifecycle listener for [CloudXRewardedAd]; extends fullscreen callbacks with [onUserRewarded].
 */
public interface CloudXRewardedListener : CloudXFullscreenAdListener {
    /** User earned [reward]. */
    public fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}
