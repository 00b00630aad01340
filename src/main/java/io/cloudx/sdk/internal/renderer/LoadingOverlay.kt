/*
 * A black, full-size view with a centered indeterminate spinner that covers a fullscreen creative
 * while it loads.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Black full-size cover with a spinner, shown over a fullscreen creative until it is ready. */
internal class LoadingOverlay(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.BLACK)
        // Clickable, so it consumes touches and the creative underneath gets none while it is
        // covered.
        isClickable = true
        addView(
            ProgressBar(context).apply { isIndeterminate = true },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
    }
}
