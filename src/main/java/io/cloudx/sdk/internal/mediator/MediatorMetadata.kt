package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.toJsonObject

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
