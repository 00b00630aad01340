/*
 * Closed set of ad formats, with the constant's name used on the wire.
 */
package io.cloudx.sdk

/**
 * Ad formats served by the SDK. The upper-case [name] is sent on the wire.
 */
public enum class CloudXAdFormat {
    BANNER,
    MREC,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    APP_OPEN,
}
