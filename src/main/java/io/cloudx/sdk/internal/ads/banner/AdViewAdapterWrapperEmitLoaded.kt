/*
 * Records the adapter's loaded view on the wrapper, then emits the Load event for its ad.
 */
package io.cloudx.sdk.internal.ads.banner

import android.view.View

private suspend fun AdViewAdapterWrapper.emitLoaded(view: View) {
    // loadedView is set before Load is emitted, so a collector reacting to Load already finds the
    // view in place.
    loadedView = view
    _event.emit(AdViewWrapperEvent.Load(ad))
}
