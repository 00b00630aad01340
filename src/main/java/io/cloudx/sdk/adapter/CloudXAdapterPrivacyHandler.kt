/*
 * Applies the privacy settings passed in params to an adapter's network.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterPrivacyHandler {

    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}
