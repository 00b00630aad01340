/*
 * Ad view load params that add optional placement and custom data strings.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewMediatorLoadParams : CloudXMediatorLoadParams {
    val placement: String?
    val customData: String?
}
