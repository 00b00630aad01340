/*
 * Models banner ad view lifecycle notifications as a closed set of event types, each carrying the
 * CloudXAd it concerns, so that handlers can match on them exhaustively.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class AdViewWrapperEvent {
    abstract val ad: CloudXAd

    data class Load(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class Show(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class Impression(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class Click(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class Hide(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class Expanded(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class Collapsed(override val ad: CloudXAd) : AdViewWrapperEvent()

    data class RevenuePaid(override val ad: CloudXAd) : AdViewWrapperEvent()

    /**
     * Error is the only variant that carries more than the ad: it adds the CloudXError describing
     * the failure.
     */
    data class Error(override val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
}
