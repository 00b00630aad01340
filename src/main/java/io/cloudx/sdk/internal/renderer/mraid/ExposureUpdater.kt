/*
 * Passes each exposure value it receives to the MraidManager's updateExposure, so coroutine code
 * can call it as a suspend function.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

internal class ExposureUpdater(private val manager: MraidManager) : suspend (ViewExposure) -> Unit {
    override suspend fun invoke(exposure: ViewExposure) {
        manager.updateExposure(exposure)
    }

}
