/*
 * Creation params for an ad view mediator: a required ad unit id and an ad view size.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

import io.cloudx.sdk.adapter.CloudXAdViewSize

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewMediatorParams : CloudXMediatorParams {
    val adUnitId: String
    val adViewSize: CloudXAdViewSize
}
