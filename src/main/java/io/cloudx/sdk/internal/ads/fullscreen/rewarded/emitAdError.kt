/*
 * Reports an adapter error: sends it to event collectors first, then stores it as the latest
 * error.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError

private suspend fun RewardedAdapterWrapperImpl.emitAdError(error: CloudXError) {

    _event.emit(RewardedAdapterWrapperEvent.Error(error))

    _lastErrorEvent.value = error
}
