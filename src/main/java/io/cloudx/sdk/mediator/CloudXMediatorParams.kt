/*
 * Base for the init, privacy and per-format params: Android context, logger, SDK version name and
 * code, Bundle server extras and a local key-value map.
 */
package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXLogger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorParams {

    val context: Context

    val logger: CloudXLogger

    val sdkVersion: String

    val sdkVersionCode: Int

    val serverExtras: Bundle

    val localExtras: Map<String, Any>
}
