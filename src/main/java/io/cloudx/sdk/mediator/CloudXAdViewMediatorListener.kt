/*
 * Callback interface for ad view mediator events: a loaded view or a load failure, then display
 * failure, impression, click, expand, collapse and revenue events, each with an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import android.view.View

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewMediatorListener {
    /**
     * Only this callback hands over the View itself.
     */
    fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle)
    /**
     * Load failure is the only callback here without ad info.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
