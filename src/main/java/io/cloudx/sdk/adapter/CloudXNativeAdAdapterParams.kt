/*
 * Declares what a native ad adapter receives when it is created: its ad unit id, the adm string
 * and its listener.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdAdapterParams : CloudXAdapterParams {
    val adUnitId: String
    val adm: String
    val listener: CloudXNativeAdAdapterListener
}
