package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

/**
 * One resolved privacy snapshot (IAB values with manual fallback, plus the manual values alone),
 * handed to adapter and mediator privacy handlers alike.
 */
internal data class CXPrivacySettings(
    override val hasUserConsent: Boolean?,
    override val isDoNotSell: Boolean?,
    override val manualHasUserConsent: Boolean?,
    override val manualIsDoNotSell: Boolean?,
) : CloudXAdapterPrivacySettings, CloudXMediatorPrivacySettings
