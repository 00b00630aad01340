/*
 * Shared mediator params plus a test-mode flag and the listener that receives the initialization
 * result.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorInitParams : CloudXMediatorParams {

    val testMode: Boolean

    val listener: CloudXMediatorInitListener
}
