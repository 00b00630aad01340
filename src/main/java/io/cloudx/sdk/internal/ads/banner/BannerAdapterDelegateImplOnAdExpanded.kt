/*
 * Reports an expanded banner by emitting Expanded on the delegate's _event.
 */
package io.cloudx.sdk.internal.ads.banner

internal suspend fun BannerAdapterDelegateImpl.emitAdExpanded() {
    _event.emit(BannerAdapterDelegateEvent.Expanded)
}
