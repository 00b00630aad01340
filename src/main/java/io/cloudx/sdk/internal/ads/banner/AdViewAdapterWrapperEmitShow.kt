/*
 * Emits the Show event for the wrapper's ad into its event flow.
 */
package io.cloudx.sdk.internal.ads.banner

private suspend fun AdViewAdapterWrapper.emitShow() {
    _event.emit(AdViewWrapperEvent.Show(ad))
}
