/*
 * Abstract hook a mediator implements to apply privacy settings passed in params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorPrivacyHandler {

    abstract fun updatePrivacySettings(params: CloudXMediatorPrivacyParams)
}
