/*
 * Shared mediator params plus the privacy settings to apply.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorPrivacyParams : CloudXMediatorParams {

    val settings: CloudXMediatorPrivacySettings
}
