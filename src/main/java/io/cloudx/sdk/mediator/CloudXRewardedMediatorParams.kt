/*
 * Defines rewarded-ad mediator parameters, adding an ad unit identifier to the shared mediator
 * parameters.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedMediatorParams : CloudXMediatorParams {

    val adUnitId: String
}
