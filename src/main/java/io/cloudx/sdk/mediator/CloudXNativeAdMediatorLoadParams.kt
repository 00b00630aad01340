/*
 * Native ad load params that add optional placement and custom data strings.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdMediatorLoadParams : CloudXMediatorLoadParams {
    val placement: String?
    val customData: String?
}
