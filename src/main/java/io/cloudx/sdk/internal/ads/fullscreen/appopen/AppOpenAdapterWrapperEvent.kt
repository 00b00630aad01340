/*
 * Lists the events an app-open adapter wrapper can emit, typically as the Event type of a
 * fullscreen wrapper's SharedFlow.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError

sealed class AppOpenAdapterWrapperEvent {
    object Load : AppOpenAdapterWrapperEvent()
    object Show : AppOpenAdapterWrapperEvent()
    object Impression : AppOpenAdapterWrapperEvent()
    object Click : AppOpenAdapterWrapperEvent()
    object Hide : AppOpenAdapterWrapperEvent()
    /**
     * Error is the only case that carries data, a CloudXError; the other five cases are singleton
     * objects.
     */
    data class Error(val error: CloudXError) : AppOpenAdapterWrapperEvent()
}
