/*
 * Consent and do-not-sell flags, each in plain and manual form and each nullable.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterPrivacySettings {
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
}
