/*
 * Exposes the companion's dismissCurrent as a no-argument function, passing its Boolean through.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class DismissCurrentAction(private val companion: VastAdActivity.Companion) : () -> Boolean {
    override fun invoke(): Boolean = companion.dismissCurrent()
}
