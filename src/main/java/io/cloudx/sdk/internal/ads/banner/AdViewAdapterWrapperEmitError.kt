/*
 * Publishes an error for the wrapper's ad: first as an Error event, then as the lastErrorEvent
 * value.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

private suspend fun AdViewAdapterWrapper.emitError(error: CloudXError) {
    _event.emit(AdViewWrapperEvent.Error(ad, error))
    // The Error event goes out first, and _lastErrorEvent changes only after emit returns, so it
    // can briefly lag behind the event.
    _lastErrorEvent.value = error
}
