/*
 * Implements the mediator load-params interface as a plain value holder for the floor, placement
 * and custom data.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor

internal data class AdViewLoadParams(
    override val floor: CloudXMediatorFloor?,
    override val placement: String?,
    override val customData: String?,
) : CloudXAdViewMediatorLoadParams
