/*
 * Publishes an error event, then records the same error as the latest one.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXError

internal suspend fun NativeAdapterWrapperImpl.emitAdError(error: CloudXError) {
    _event.emit(NativeAdapterWrapperEvent.Error(error))
    _lastErrorEvent.value = error
}
