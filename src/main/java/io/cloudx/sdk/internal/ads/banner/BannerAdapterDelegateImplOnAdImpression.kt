/*
 * Reports a banner impression by emitting Impression on the delegate's _event.
 */
package io.cloudx.sdk.internal.ads.banner

internal suspend fun BannerAdapterDelegateImpl.emitAdImpression() {
    _event.emit(BannerAdapterDelegateEvent.Impression)
}
