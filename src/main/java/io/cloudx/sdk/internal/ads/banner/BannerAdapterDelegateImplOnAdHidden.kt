/*
 * Reports a hidden banner by emitting Hide on the delegate's _event.
 */
package io.cloudx.sdk.internal.ads.banner

internal suspend fun BannerAdapterDelegateImpl.emitAdHidden() {
    _event.emit(BannerAdapterDelegateEvent.Hide)
}
