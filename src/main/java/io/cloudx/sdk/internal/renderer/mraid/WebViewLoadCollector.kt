package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects Boolean load events of the WebView
 * and forwards `true` into MraidManager
 */
internal class WebViewLoadCollector(
    private val manager: MraidManager
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // False emissions are ignored, so this never reverses a completed load.
        if (value) {
            manager.markRendererLoadComplete()
        }
    }
}
