/*
 * Carries what an adapter needs to initialise: context, server extras, a test-mode flag, listener
 * and logger, with SDK version fields taken from package constants on each read.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams

internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger
) : CloudXAdapterInitParams {
    override val sdkVersion: String
        get() = SDK_VERSION
    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
    /**
     * Always an empty map, so initialisation never passes local extras.
     */
    override val localExtras: Map<String, Any?>
        get() = emptyMap()
}
