/*
 * Publishes an impression event carrying the given extra info bundle to event listeners.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

internal suspend fun NativeAdapterWrapperImpl.emitAdImpression(extraInfo: Bundle) {
    _event.emit(NativeAdapterWrapperEvent.Impression(extraInfo))
}
