/*
 * Holds a view so that a viewability tracker for it can be built later, once a coroutine scope is
 * available.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import kotlinx.coroutines.CoroutineScope

internal class CreateViewabilityTracker(
    private val view: View
) : (CoroutineScope) -> ViewabilityTracker {
    /**
     * Each call passes the stored view and the given scope to createViewabilityTracker.
     */
    override fun invoke(scope: CoroutineScope): ViewabilityTracker =
        createViewabilityTracker(view, scope)
}
