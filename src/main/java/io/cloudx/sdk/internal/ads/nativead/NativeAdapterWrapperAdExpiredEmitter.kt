package io.cloudx.sdk.internal.ads.nativead

/**
 * Emits the wrapper's "this ad has expired" event.
 */
internal suspend fun NativeAdapterWrapper.emitAdExpired() {
    _event.emit(NativeWrapperEvent.Expired(currentAd()))
}
