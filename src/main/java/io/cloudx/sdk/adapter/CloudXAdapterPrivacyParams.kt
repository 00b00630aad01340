/*
 * Adds privacy settings to the shared adapter parameters.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterPrivacyParams : CloudXAdapterParams {
    val settings: CloudXAdapterPrivacySettings
}
