package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

/**
 * Single Responsibility:
 * - Handles emitting the Error event from the wrapper when the adapter reports an ad error.
 * @param wrapper The InterstitialAdapterWrapperImpl instance that will emit the event.
 * @param error The CloudXError instance containing the error details.
 */
class AdErrorEmitter(

    private val wrapper: InterstitialAdapterWrapperImpl,
    private val error: CloudXError
) {

    /**
     * Emits the Error event to the wrapper's event flow, then updates the last error event value.
     */
    suspend fun emitError() {
        // The event is emitted before the last error is stored, so a collector reacting to Error
        // may still read the previous value. emit suspends until collectors accept it.
        wrapper._event.emit(InterstitialAdapterWrapperEvent.Error(error))
        wrapper._lastErrorEvent.value = error
    }
}
