/*
 * Suspends to emit a Hide event on the wrapper's event stream.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

internal suspend fun AppOpenAdapterWrapperImpl.emitAdHidden() {
    _event.emit(AppOpenAdapterWrapperEvent.Hide)
}
