/*
 * Defines what fullscreen ad adapters expose: an event stream typed per ad format, a readiness
 * flag, and a show call.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import kotlinx.coroutines.flow.SharedFlow

/**
 * Base delegate interface for fullscreen ads.
 */
internal interface FullscreenAdAdapterDelegate<Event> : CXAdapterDelegate {
    val event: SharedFlow<Event>

    val isAdReady: Boolean

    fun show(
        activity: Activity,
        placement: String?,
        customData: String?,
    )
}
