/*
 * Emits an Error event, then records the same error as the last error value.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError

internal suspend fun AppOpenAdapterWrapperImpl.emitAdError(error: CloudXError) {
    _event.emit(AppOpenAdapterWrapperEvent.Error(error))
    _lastErrorEvent.value = error
}
