/*
 * MRAID placement kinds; value is the lowercase string attached to telemetry metrics.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal enum class MraidPlacementType(val value: String) {
    INLINE("inline"),
    INTERSTITIAL("interstitial")
}
