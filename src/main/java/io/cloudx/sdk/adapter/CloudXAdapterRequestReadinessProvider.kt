package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo

/**
 * Optional mediation adapter hook for request-time readiness snapshots.
 * Returns null when there is nothing to report.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterRequestReadinessProvider {
    /**
     * Implementations return null when they have no readiness data for these params.
     */
    abstract fun snapshot(params: CloudXAdapterBidExtrasParams): Bundle?
}
