package io.cloudx.sdk

/**
 * Interstitial event listener.
 */
public interface CloudXInterstitialListener : CloudXFullscreenAdListener
