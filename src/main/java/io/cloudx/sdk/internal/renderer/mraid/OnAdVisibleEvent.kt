/*
 * Function object that forwards a visibility event to the fullscreen ad's onAdVisible.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal class OnAdVisibleEvent(private val ad: MraidFullscreenAd) : () -> Unit {
    override fun invoke() {
        ad.onAdVisible()
    }
}
