/*
 * Suspends to emit an Impression event on the wrapper's event stream.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

internal suspend fun AppOpenAdapterWrapperImpl.emitAdImpression() {
    _event.emit(AppOpenAdapterWrapperEvent.Impression)
}
