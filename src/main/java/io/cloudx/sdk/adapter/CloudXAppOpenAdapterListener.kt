/*
 * Lifecycle events an app-open adapter reports to the SDK, in addition to the error callbacks it
 * inherits. Each event can carry an optional Bundle.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo

/**
 * Events a AppOpen adapter reports to the SDK.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}
