/*
 * Models a closed set of native-ad events: a loaded ad, an impression, a click, a close, an expiry
 * or an error; loads and impressions carry an optional Bundle.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

/**
 * Because the class is sealed, a when over these events can be exhaustive without an else branch.
 */
sealed class NativeAdapterWrapperEvent {
    data class NativeAdLoaded(
        val nativeAd: CloudXNativeAd,
        val extraInfo: Bundle?
    ) : NativeAdapterWrapperEvent()

    data class Impression(
        val extraInfo: Bundle?
    ) : NativeAdapterWrapperEvent()

    object Click : NativeAdapterWrapperEvent()
    object Closed : NativeAdapterWrapperEvent()
    object Expired : NativeAdapterWrapperEvent()

    data class Error(
        val error: CloudXError
    ) : NativeAdapterWrapperEvent()
}
