/*
 * Shows a mute toggle label over inline video. Setting muted swaps both the label and the
 * accessibility text, and the view starts muted on a half-transparent black background.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/** Round-trip mute toggle shown over an inline VAST video; [muted] drives its label. */
internal class MuteControlView(context: Context) : TextView(context) {

    var muted: Boolean = true
        set(value) {
            field = value
            text = if (value) MUTED_LABEL else UNMUTED_LABEL
            // The description names what a tap will do, which is the opposite of the current
            // state: while muted it reads as unmute.
            contentDescription = if (value) "Unmute video" else "Mute video"
        }

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        muted = true
    }

    private companion object {
        const val MUTED_LABEL = "\uD83D\uDD07"
        const val UNMUTED_LABEL = "\uD83D\uDD0A"
    }
}
