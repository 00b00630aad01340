/*
 * Wraps createViewabilityTracker as a function object bound to one view, so callers supply only
 * the coroutine scope.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import kotlinx.coroutines.CoroutineScope

/** Bound reference to [createViewabilityTracker] for the given [view]. */
internal class ViewabilityTrackerCreator(private val view: View) :
    (CoroutineScope) -> ViewabilityTracker {
    /**
     * Every call delegates afresh with the given scope; nothing is cached here.
     */
    override fun invoke(scope: CoroutineScope): ViewabilityTracker =
        createViewabilityTracker(view, scope)
}
