/*
 * Function object that asks the MRAID activity companion to dismiss its current ad and returns
 * that result.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal class DismissCurrent(private val companion: MraidAdActivity.Companion) : () -> Boolean {
    override fun invoke(): Boolean = companion.dismissCurrent()
}
