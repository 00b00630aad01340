package io.cloudx.sdk.internal.mediator

import android.os.Bundle

import io.cloudx.sdk.internal.util.toJsonObject

/**
 * Version information a mediator module reports through its MetadataProvider.
 */
internal data class MediatorMetadata(
    val mediatorName: String,
    val mediatorVersion: String,
    val mediatorSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val mediatorApiVersion: Int,
    val extras: Bundle,
)

/**
 * Extras come first, so an extra using one of these key names is overwritten by the metadata
 * field.
 */
internal fun MediatorMetadata.toJsonObject() = extras
    .toJsonObject()
    .apply {
        // Metadata fields are written on top of the extras
        put("mediatorName", mediatorName)
        put("mediatorVersion", mediatorVersion)
        put("mediatorSdkVersion", mediatorSdkVersion)
        put("minimumSdkVersion", minimumSdkVersion)
        put("minimumSdkVersionCode", minimumSdkVersionCode)
        put("mediatorApiVersion", mediatorApiVersion)
    }
