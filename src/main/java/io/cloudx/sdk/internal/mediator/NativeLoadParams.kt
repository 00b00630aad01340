/*
 * Holds the floor, placement and custom data that a native mediator receives on load, as
 * CloudXNativeAdMediatorLoadParams.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorLoadParams

internal data class NativeLoadParams(
    override val floor: CloudXMediatorFloor?,
    override val placement: String?,
    override val customData: String?,
) : CloudXNativeAdMediatorLoadParams
