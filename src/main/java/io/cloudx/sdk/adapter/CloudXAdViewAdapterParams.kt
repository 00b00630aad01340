/*
 * Adds ad unit id, size, listener and adm to the shared adapter parameters.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterParams : CloudXAdapterParams {
    val adUnitId: String
    val adViewSize: CloudXAdViewSize
    val listener: CloudXAdViewAdapterListener
    val adm: String
}
