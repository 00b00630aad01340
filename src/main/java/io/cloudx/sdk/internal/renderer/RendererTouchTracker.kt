/*
 * Records when a renderer view was last touched, using uptime from the time provider. It also
 * installs a touch listener on the view that feeds the tracker.
 */
package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Remembers the uptime of the last user touch on a renderer view; 0 means no touch yet.
 */
internal class RendererTouchTracker(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * Volatile, so a touch recorded on the UI thread is seen by readers on other threads.
     */
    @Volatile
    private var lastTouchAt: Long = 0L

    fun recordTouch() {
        lastTouchAt = timeProvider.uptimeMillis()
    }

    fun wasTouched(): Boolean = lastTouchAt > 0L

    fun lastTouchAtMs(): Long = lastTouchAt

    /** Null until the first touch; never negative. */
    fun millisSinceLastTouch(): Long? =
        lastTouchAt.takeIf { it > 0L }?.let { (timeProvider.uptimeMillis() - it).coerceAtLeast(0L) }

    /**
     * Returns to the no-touch state, so wasTouched is false and millisSinceLastTouch is null
     * again.
     */
    fun reset() {
        lastTouchAt = 0L
    }
}

/** Records every touch-down and touch-up on this view in [tracker]; the touch itself is not consumed. */
@SuppressLint("ClickableViewAccessibility")
internal fun View.installRendererTouchTracking(tracker: RendererTouchTracker) {
    setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP) {
            tracker.recordTouch()
        }
        // Returning false leaves the event to the view's own touch handling.
        false
    }
}
