/*
 * Load request data, holding only a price floor that may be null.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorLoadParams {

    val floor: CloudXMediatorFloor?
}
