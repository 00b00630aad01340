/*
 * Internal adapter metadata implementation that only holds the given SDK version.
 */
package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterMetaData

internal class CXAdapterMetaData(override val sdkVersion: String) : CloudXAdapterMetaData
