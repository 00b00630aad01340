/*
 * Initializes the CloudX renderer as an adapter: it activates Open Measurement, starts a
 * background sweep of leftover VAST media and then reports success to the listener.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch

/**
 * Initializer of the SDK's own renderer, the adapter of the CloudX network. It runs on the main
 * thread (the default requirement), where it activates Open Measurement; the renderer works
 * without it, so it always reports success.
 */
internal object CloudXRendererInitializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val omidActive = OmidManager.instance(params.context).activateIfNeeded()
        // Cached VAST media left over from earlier sessions is swept off the main thread.
        val mediaCache = VastMediaCache.forContext(params.context)
        // The sweep is launched but not awaited, so onInitialized fires before it ends.
        ThreadUtils.createIOScope("CloudXRendererInitializer").launch { mediaCache.sweepOrphans() }
        params.logger.d("Renderer initialized (OMID active: $omidActive)")
        // Called whatever activateIfNeeded returned; the OMID result is only logged.
        params.listener.onInitialized()
    }
}
