package io.cloudx.sdk

/**
 * CloudX SDK interstitial ad.
 */
public interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>
