package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd

/**
 * Stores the freshly loaded [CloudXNativeAd] on the wrapper and then emits
 * [NativeWrapperEvent.NativeAdLoaded].
 *
 * @param nativeAd Freshly loaded native ad from the adapter.
 *
 * @see NativeWrapperEvent.NativeAdLoaded
 */
internal suspend fun NativeAdapterWrapper.emitNativeAdLoaded(nativeAd: CloudXNativeAd) {
    // The ad is stored before emitting, so collectors that read currentAd() during NativeAdLoaded
    // see this ad and not a previous one.
    loadedNativeAd = nativeAd
    _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
}
