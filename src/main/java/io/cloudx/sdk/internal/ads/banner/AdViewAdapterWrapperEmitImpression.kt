/*
 * Emits the Impression event for the wrapper's ad, without calling the lifecycle tracker.
 */
package io.cloudx.sdk.internal.ads.banner

private suspend fun AdViewAdapterWrapper.emitImpression() {
    _event.emit(AdViewWrapperEvent.Impression(ad))
}
