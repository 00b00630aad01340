/*
 * Params given to the app-open factory: the shared mediator params plus an ad unit id.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenMediatorParams : CloudXMediatorParams {

    val adUnitId: String
}
