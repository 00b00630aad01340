/*
 * Emits the Expanded event for the wrapper's ad into its event flow.
 */
package io.cloudx.sdk.internal.ads.banner

private suspend fun AdViewAdapterWrapper.emitExpanded() {
    _event.emit(AdViewWrapperEvent.Expanded(ad))
}
