package io.cloudx.sdk.internal.ads.nativead

/**
 * Emits the wrapper's "this ad was impressed" event.
 *
 * @see NativeWrapperEvent.Impression
 */
internal suspend fun NativeAdapterWrapper.emitAdImpression() {
    _event.emit(NativeWrapperEvent.Impression(currentAd()))
}
