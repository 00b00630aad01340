/*
 * Suspends to emit a Load event on the wrapper's event stream.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

internal suspend fun AppOpenAdapterWrapperImpl.emitAdLoaded() {
    _event.emit(AppOpenAdapterWrapperEvent.Load)
}
