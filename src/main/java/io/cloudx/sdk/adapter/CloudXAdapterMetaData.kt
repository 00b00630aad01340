/*
 * Library-group interface exposing a single SDK version string as adapter metadata.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterMetaData {
    val sdkVersion: String
}
