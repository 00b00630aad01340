/*
 * Polls a view every 200 ms and publishes three things: what share of it is visible, whether that
 * share reaches 50%, and a one-time signal after one second of continuous viewability. measure
 * takes the view's global visible rect and combines it, through ViewScreenGeometry, with the
 * view's on-screen location and accumulated rotation to get the visible area in the view's own
 * coordinates. The polling loop runs in the caller's scope until destroy cancels it or the scope
 * ends.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val POLL_INTERVAL_MS = 200L
private const val VIEWABLE_PERCENT = 50f
private const val QUALIFYING_VIEWABLE_MS = 1_000L

/**
 * Starts tracking how much of [view] is on screen, polling in [scope] until destroyed.
 */
internal fun createViewabilityTracker(view: View, scope: CoroutineScope): ViewabilityTracker =
    ViewabilityTrackerImpl(view, scope)

/**
 * Viewable means at least half of the view on screen; a qualified impression is one second of
 * continuous viewability, signalled once.
 */
private class ViewabilityTrackerImpl(
    private val view: View,
    scope: CoroutineScope,
) : ViewabilityTracker {

    override val exposure = MutableStateFlow(ViewExposure.none)
    // replay = 1 lets a collector that subscribes after the qualifying moment still receive the
    // signal.
    override val qualifiedImpression: SharedFlow<Unit> = MutableSharedFlow<Unit>(replay = 1)
    override val isViewable: StateFlow<Boolean> = MutableStateFlow(false)

    private val job: Job = scope.launch {
        var viewableSince: Long? = null
        var qualified = false
        while (isActive) {
            val current = measure()
            exposure.value = current
            val viewable = current.exposedPercentage >= VIEWABLE_PERCENT
            (isViewable as MutableStateFlow).value = viewable
            val now = SystemClock.uptimeMillis()
            // Keeps the start of the current viewable streak, and any poll that is not viewable
            // resets it. Example: viewable from 0 ms qualifies on the poll at 1000 ms, but a drop
            // at 600 ms restarts the count.
            viewableSince = if (viewable) viewableSince ?: now else null
            if (!qualified && viewableSince != null && now - viewableSince >= QUALIFYING_VIEWABLE_MS) {
                qualified = true
                (qualifiedImpression as MutableSharedFlow).emit(Unit)
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private fun measure(): ViewExposure {
        val width = view.width
        val height = view.height
        // A detached, hidden or zero-size view counts as 0% exposed, which also keeps the division
        // below from dividing by zero.
        if (!view.isAttachedToWindow || !view.isShown || width <= 0 || height <= 0) {
            return ViewExposure.none
        }
        val visible = Rect()
        if (!view.getGlobalVisibleRect(visible)) return ViewExposure.none
        // When totalAxisAlignedRotationOf gives null, the view is reported as not exposed.
        val rotation = ViewScreenGeometry.totalAxisAlignedRotationOf(view) ?: return ViewExposure.none
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val footprint = ViewScreenGeometry.screenFootprintOf(location, width, height, rotation)
        val local = ViewScreenGeometry.mapVisibleRectToLocal(visible, footprint, rotation, width, height)
            ?: return ViewExposure.none
        // Example: a 200x100 view whose visible local rect is 200x60 gives 60%.
        val percent = local.width.toFloat() * local.height * 100f / (width.toFloat() * height)
        return ViewExposure(percent, local)
    }

    override fun destroy() {
        job.cancel()
    }
}
