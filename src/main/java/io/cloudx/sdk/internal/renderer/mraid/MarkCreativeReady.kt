/*
 * Marks the MRAID activity's creative as ready when called with true; a false argument does
 * nothing.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal class MarkCreativeReady : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(ready: Boolean) {
        if (ready) MraidAdActivity.markCreativeReady()
    }
}
