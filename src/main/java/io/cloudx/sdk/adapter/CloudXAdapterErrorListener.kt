/*
 * Base callback for adapter errors: a CloudXError plus optional extra info that defaults to null.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterErrorListener {
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}
