/*
 * Sends the Impression event through the wrapper's event stream from a coroutine.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

private suspend fun RewardedAdapterWrapperImpl.emitImpression() {
    _event.emit(RewardedAdapterWrapperEvent.Impression)
}
