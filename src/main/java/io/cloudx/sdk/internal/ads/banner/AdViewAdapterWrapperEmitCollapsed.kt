/*
 * Emits the Collapsed event for the wrapper's ad into its shared event flow.
 */
package io.cloudx.sdk.internal.ads.banner

/**
 * emit is a suspending call, so this may suspend the caller until the event is accepted.
 */
private suspend fun AdViewAdapterWrapper.emitCollapsed() {
    _event.emit(AdViewWrapperEvent.Collapsed(ad))
}
