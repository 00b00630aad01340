/*
 * Adds ad unit id, ad format and result listener to shared parameters for an extras request.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXAdFormat

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterBidExtrasParams : CloudXAdapterParams {
    val adUnitId: String
    val adFormat: CloudXAdFormat
    val listener: CloudXAdapterBidExtrasListener
}
