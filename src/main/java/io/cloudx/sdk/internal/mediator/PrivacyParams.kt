/*
 * Bundles the context, privacy settings and logger handed to a mediator with the SDK's own version
 * values and empty extras, so that it satisfies CloudXMediatorPrivacyParams.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.adapter.SDK_VERSION_CODE
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

internal data class PrivacyParams(
    override val context: Context,
    override val settings: CloudXMediatorPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXMediatorPrivacyParams {
    /**
     * The version string and version code are the SDK's own; 4.7.0 maps to 4007000.
     */
    override val sdkVersion: String get() = SDK_VERSION
    override val sdkVersionCode: Int get() = SDK_VERSION_CODE
    /**
     * Both extras getters return empty values on every call, so a mediator reading them gets no
     * server or local extras.
     */
    override val serverExtras: Bundle get() = Bundle.EMPTY
    override val localExtras: Map<String, Any> get() = emptyMap()
}
