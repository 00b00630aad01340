package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Abstraction over a fullscreen ad that exposes a typed event stream.
 */
internal interface FullscreenAdWrapper<Event> : TransferableFillWrapper {
    /**
     * Stream of domain-level ad events emitted by the underlying adapter.
     */
    val event: SharedFlow<Event>

    /**
     * Shows the fullscreen ad.
     *
     * @param activity Host activity for fullscreen presentation.
     * @param placement Optional publisher-supplied placement.
     * @param customData Optional publisher-supplied custom data.
     */
    suspend fun show(activity: Activity, placement: String?, customData: String?)

    /** Whether the underlying adapter reports the ad as ready to show. */
    fun isAdReady(): Boolean
}
