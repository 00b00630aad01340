package io.cloudx.sdk

/**
 * Rewarded fullscreen ad.
 */
public interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>
