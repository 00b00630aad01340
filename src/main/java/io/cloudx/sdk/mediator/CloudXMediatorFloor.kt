/*
 * Holds a price in US dollars per impression, passed in load params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class CloudXMediatorFloor(val revenuePerImpressionUsd: Double)
