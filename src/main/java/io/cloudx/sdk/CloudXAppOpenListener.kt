package io.cloudx.sdk

/**
 * Listener of an app-open ad.
 */
public interface CloudXAppOpenListener : CloudXFullscreenAdListener
