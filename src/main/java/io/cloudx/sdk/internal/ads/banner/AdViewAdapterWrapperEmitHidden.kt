/*
 * Emits the Hide event for the wrapper's ad into its event flow.
 */
package io.cloudx.sdk.internal.ads.banner

/**
 * Emits the Hide event; there is no separately named Hidden event.
 */
private suspend fun AdViewAdapterWrapper.emitHidden() {
    _event.emit(AdViewWrapperEvent.Hide(ad))
}
