/*
 * Forwards each viewability Boolean to the MraidManager's updateViewability through a suspending
 * call.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal class ViewabilityUpdater(private val manager: MraidManager) : suspend (Boolean) -> Unit {
    override suspend fun invoke(viewable: Boolean) {
        manager.updateViewability(viewable)
    }

}
