/*
 * Carries the winning floor into a mediator load and exposes it unchanged through the
 * CloudXMediatorLoadParams floor property.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams

/**
 * Plain value holder for a fullscreen mediator load; [winningFloor] is the price to beat, if any.
 */
internal data class LoadParams(
    val winningFloor: CloudXMediatorFloor?,
) : CloudXMediatorLoadParams {
    override val floor: CloudXMediatorFloor? get() = winningFloor
}
