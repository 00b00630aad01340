/*
 * Publishes an expired event, which carries no payload, on the wrapper's event stream.
 */
package io.cloudx.sdk.internal.ads.nativead

internal suspend fun NativeAdapterWrapperImpl.emitAdExpired() {
    _event.emit(NativeAdapterWrapperEvent.Expired)
}
