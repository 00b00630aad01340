package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

import io.cloudx.sdk.CloudXNativeAd

/**
 * Stores the loaded native ad on the delegate and emits the loaded event.
 */
internal class NativeAdLoadedEmitter(
    private val delegate: NativeAdapterDelegateImpl,
    private val nativeAd: CloudXNativeAd,
    private val extraInfo: Bundle,
) {

    suspend operator fun invoke() {
        // Stored before emitting so any collector reacting to NativeAdLoaded already finds the ad
        // on the delegate.
        delegate.loadedNativeAd = nativeAd
        delegate._event.emit(
            NativeAdapterDelegateEvent.NativeAdLoaded(
                nativeAd,
                extraInfo,
            )
        )
    }
}
