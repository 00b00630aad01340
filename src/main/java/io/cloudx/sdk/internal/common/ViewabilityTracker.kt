/*
 * Declares a destroyable tracker exposing view exposure and viewability as state flows and
 * qualified impressions as events.
 */
package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal interface ViewabilityTracker : CloudXDestroyable {
    val exposure: StateFlow<ViewExposure>
    /**
     * Unit events carry no value, and unlike the state flows, no current value is held.
     */
    val qualifiedImpression: SharedFlow<Unit>
    val isViewable: StateFlow<Boolean>
}
