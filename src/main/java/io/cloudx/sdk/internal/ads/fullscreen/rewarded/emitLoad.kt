/*
 * Sends the Load event through the wrapper's event stream from a coroutine.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

private suspend fun RewardedAdapterWrapperImpl.emitLoad() {
    _event.emit(RewardedAdapterWrapperEvent.Load)
}
