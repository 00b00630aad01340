/*
 * Lists the events an ad view adapter wrapper can emit. Each event except Error is a singleton
 * object, so it carries no data and can be matched directly.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

internal sealed class AdViewAdapterWrapperEvent {
    object Load : AdViewAdapterWrapperEvent()
    object Show : AdViewAdapterWrapperEvent()
    object Impression : AdViewAdapterWrapperEvent()
    object Click : AdViewAdapterWrapperEvent()
    object Hide : AdViewAdapterWrapperEvent()
    object Expanded : AdViewAdapterWrapperEvent()
    object Collapsed : AdViewAdapterWrapperEvent()
    /**
     * Error is the only event that carries data. Because it is a data class, two Error events are
     * equal when their CloudXError values are equal.
     */
    data class Error(val error: CloudXError) : AdViewAdapterWrapperEvent()
}
