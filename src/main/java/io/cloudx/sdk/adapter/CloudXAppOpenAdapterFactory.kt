/*
 * Declares the factory that turns app-open adapter params into an adapter instance.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenAdapterFactory {
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}
