/*
 * Forwards each non-null orientation pair from a flow to the activity's orientation handler.
 */
package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.FlowCollector

// Applies each emitted (allowOrientationChange, forceOrientation) pair to the activity.
internal class MraidAdActivityOrientationCollector(
    private val activity: MraidAdActivity
) : FlowCollector<Pair<Boolean, String>?> {
    override suspend fun emit(properties: Pair<Boolean, String>?) {
        // Null emissions are skipped, and the activity is not touched for them.
        if (properties != null) {
            activity.applyOrientationProperties(properties.first, properties.second)
        }
    }
}
