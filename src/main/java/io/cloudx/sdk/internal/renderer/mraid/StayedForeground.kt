/*
 * Waits for the ad's foreground signal to report leaving the foreground.
 */
package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class StayedForeground(private val ad: MraidFullscreenAd) : suspend (CoroutineScope) -> Boolean {
    // Suspends until the foreground signal emits false.
    override suspend operator fun invoke(scope: CoroutineScope): Boolean = ad.foregroundSignal.first { !it }
}
