/*
 * Sends the Hide event through the wrapper's event stream from a coroutine.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

private suspend fun RewardedAdapterWrapperImpl.emitHide() {
    _event.emit(RewardedAdapterWrapperEvent.Hide)
}
