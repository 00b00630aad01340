package io.cloudx.sdk

/**
 * App-open ad, shown when the app comes to the foreground.
 */
public interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
