/*
 * Defines a container that is told when a banner view is added or removed.
 */
package io.cloudx.sdk.adapter

import android.view.View

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterContainer {
    fun onAdd(bannerView: View)
    fun onRemove(bannerView: View)
}
