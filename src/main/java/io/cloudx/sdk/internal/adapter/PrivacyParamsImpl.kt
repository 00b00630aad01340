/*
 * Passes privacy settings to an adapter together with the context and logger.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

internal class PrivacyParamsImpl(
    override val context: Context,
    override val settings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger
) : CloudXAdapterPrivacyParams {
    override val sdkVersion: String
        get() = SDK_VERSION
    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
    /**
     * Bundle.EMPTY is a shared immutable Bundle, so an adapter that tries to write to it will
     * fail.
     */
    override val serverExtras: Bundle
        get() = Bundle.EMPTY
    /**
     * Always empty, because privacy calls carry no local extras.
     */
    override val localExtras: Map<String, Any?>
        get() = emptyMap()
}
