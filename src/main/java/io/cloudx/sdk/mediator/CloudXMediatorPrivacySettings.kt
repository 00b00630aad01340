/*
 * Consent and do-not-sell flags with separate manual values; each Boolean may be null.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorPrivacySettings {

    val hasUserConsent: Boolean?

    val isDoNotSell: Boolean?

    val manualHasUserConsent: Boolean?

    val manualIsDoNotSell: Boolean?
}
