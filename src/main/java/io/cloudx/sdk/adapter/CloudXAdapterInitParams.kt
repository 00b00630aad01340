/*
 * Adds a test mode flag and an init result listener to the shared parameters.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterInitParams : CloudXAdapterParams {
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
}
