/*
 * Receives an adapter's initialization outcome: success, or failure carrying a CloudXError.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}
