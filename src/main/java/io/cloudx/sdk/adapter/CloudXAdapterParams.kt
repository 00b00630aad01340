/*
 * Shared inputs for adapter calls: context, logger, SDK version as string and int code,
 * serverExtras Bundle, and localExtras map with nullable values.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXLogger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterParams {
    val context: Context
    val logger: CloudXLogger
    val sdkVersion: String
    /**
     * CloudX SDK versionCode as int.
     */
    val sdkVersionCode: Int
    val serverExtras: Bundle
    val localExtras: Map<String, Any?>
}
