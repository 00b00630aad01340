/*
 * Passes through the context, server extras and logger given at construction, and fixes the SDK
 * version, version code and an empty local extras map as final values that no subclass can change.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.adapter.SDK_VERSION_CODE
import io.cloudx.sdk.mediator.CloudXMediatorParams

/**
 * Base implementation shared by ad-specific params classes.
 */
internal abstract class AdParams(
    final override val context: Context,
    final override val serverExtras: Bundle,
    final override val logger: CloudXLogger,
) : CloudXMediatorParams {
    final override val sdkVersion: String
        get() = SDK_VERSION
    final override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
    final override val localExtras: Map<String, Any>
        get() = emptyMap()
}
