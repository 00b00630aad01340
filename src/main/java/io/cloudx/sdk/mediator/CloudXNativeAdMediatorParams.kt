/*
 * Native ad mediator creation params: a required ad unit id and no size.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdMediatorParams: CloudXMediatorParams {
    val adUnitId: String
}
