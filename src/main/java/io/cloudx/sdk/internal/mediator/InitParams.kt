/*
 * Bundles the values a mediator receives at initialization: the constructor supplies context,
 * server extras, test flag, listener and logger. The version and extras members are getters
 * outside the constructor, so data-class equality and copy cover only the five constructor values.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.adapter.SDK_VERSION_CODE
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams

/**
 * @see [CloudXMediatorInitParams]
 */
internal data class InitParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    override val logger: CloudXLogger
) : CloudXMediatorInitParams {

    /**
     * Read from the shared constant on each access.
     */
    override val sdkVersion: String get() = SDK_VERSION
    /**
     * Encodes the version as major*1,000,000 + minor*1,000 + patch, so 4.7.0 gives 4007000.
     */
    override val sdkVersionCode: Int get() = SDK_VERSION_CODE
    /**
     * Always empty, and copy cannot change it.
     */
    override val localExtras: Map<String, Any> get() = emptyMap()
}
