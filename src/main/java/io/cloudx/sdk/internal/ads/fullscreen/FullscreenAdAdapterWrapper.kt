/*
 * Defines the contract for fullscreen ad wrappers: show suspends on an Activity with nullable
 * placement and custom data, isAdReady reports readiness, and event streams typed events.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface FullscreenAdAdapterWrapper<Event> : CXAdapterWrapper {
    suspend fun show(activity: Activity, placement: String?, customData: String?)
    fun isAdReady(): Boolean
    val event: SharedFlow<Event>
}
