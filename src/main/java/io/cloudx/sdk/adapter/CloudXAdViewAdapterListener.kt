/*
 * Callbacks an ad view adapter reports through: onAdLoaded hands over the rendered View, later
 * calls report display, impression, click and hide, and errors arrive through the inherited
 * onAdError.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    // It's optional callbacks
    fun onAdExpanded(extraInfo: Bundle? = null) = Unit
    fun onAdCollapsed(extraInfo: Bundle? = null) = Unit
}
