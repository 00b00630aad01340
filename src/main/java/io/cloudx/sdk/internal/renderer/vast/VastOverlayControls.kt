package io.cloudx.sdk.internal.renderer.vast

import android.view.View

/**
 * References to the natively rendered VAST overlay widgets, so callers can wire visibility,
 * click, and text updates without walking the view tree.
 *
 * @property close Close control.
 * @property countdown Countdown label.
 * @property skip Skip control.
 * @property cta Optional call-to-action button.
 * @property videoTapCatcher Tap target above the video.
 * @property endCardTapCatcher Tap target above the end card.
 */
internal class VastOverlayControls(
    val close: View,
    val countdown: View,
    val skip: View,
    val cta: View?,
    val videoTapCatcher: View,
    val endCardTapCatcher: View,
)
