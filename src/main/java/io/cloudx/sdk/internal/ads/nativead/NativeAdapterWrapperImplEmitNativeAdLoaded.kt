/*
 * Records the loaded native ad on the wrapper, then publishes a loaded event with its extra info.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

import io.cloudx.sdk.CloudXNativeAd

internal suspend fun NativeAdapterWrapperImpl.emitNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle) {
    // Set before emitting so anything reacting to the event already finds the ad stored.
    loadedNativeAd = nativeAd
    _event.emit(NativeAdapterWrapperEvent.NativeAdLoaded(nativeAd, extraInfo))
}
