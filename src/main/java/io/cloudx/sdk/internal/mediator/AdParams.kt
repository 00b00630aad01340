package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

/**
 * Base implementation shared by ad-specific params classes.
 */
internal abstract class AdParams(
    final override val context: Context,
    final override val serverExtras: Bundle,
    final override val logger: CloudXLogger,
) : CloudXMediatorParams {
    /**
     * The SDK version name and code are hard-coded here, so the two getters must be edited
     * together when the version changes.
     */
    final override val sdkVersion: String
        get() = "4.7.0"
    final override val sdkVersionCode: Int
        get() = 4007000
    final override val localExtras: Map<String, Any>
        get() = emptyMap()
}
