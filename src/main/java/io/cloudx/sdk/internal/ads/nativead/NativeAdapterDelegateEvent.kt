/*
 * Enumerates the events a native adapter delegate can emit; the load, impression and error events
 * carry the ad, an optional extras bundle or the error.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

internal sealed class NativeAdapterDelegateEvent {

    data class NativeAdLoaded(val nativeAd: CloudXNativeAd, val extraInfo: Bundle?) : NativeAdapterDelegateEvent()

    data class Impression(
        val extraInfo: Bundle?
    ) : NativeAdapterDelegateEvent()

    /**
     * Events without data are singleton objects, so every emission is the same instance and can be
     * matched directly.
     */
    object Click : NativeAdapterDelegateEvent()

    object Closed : NativeAdapterDelegateEvent()

    object Expired : NativeAdapterDelegateEvent()

    data class Error(val error: CloudXError) : NativeAdapterDelegateEvent()
}
