package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Marker for mediation adapters that do not support the App Open fallback.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenFallbackUnsupported
