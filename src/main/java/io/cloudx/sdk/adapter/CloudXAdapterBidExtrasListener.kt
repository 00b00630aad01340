/*
 * Receives the result of an extras request: extras as a Bundle, the deprecated Map form, or a
 * CloudXError on failure.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterBidExtrasListener {
    @Deprecated(
        message = "Deprecated in 4.1.8. Use onExtrasProvided(Bundle) for flexible bid request extras."
    )
    fun onExtrasProvided(extras: Map<String, String>)

    fun onExtrasProvided(extras: Bundle)
    fun onExtrasProvisionFailed(error: CloudXError)
}
