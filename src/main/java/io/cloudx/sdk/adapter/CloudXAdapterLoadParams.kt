package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Marker interface for adapter-specific load parameters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterLoadParams
