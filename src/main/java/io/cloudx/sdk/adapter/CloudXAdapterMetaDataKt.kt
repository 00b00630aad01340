/*
 * Constructor-style factory that returns the internal CXAdapterMetaData for a version string.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.internal.adapter.CXAdapterMetaData

@Suppress("FunctionName")
fun CloudXAdapterMetaData(
    sdkVersion: String,
): CloudXAdapterMetaData = CXAdapterMetaData(sdkVersion)
