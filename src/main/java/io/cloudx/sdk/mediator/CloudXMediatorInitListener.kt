/*
 * Callbacks for the outcome of mediator initialization; failure also carries a CloudXError.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorInitListener {

    fun onInitialized(extras: Bundle)

    fun onInitializationFailed(error: CloudXError, extras: Bundle)
}
