/*
 * Loads the VAST video HTML template from app assets once and reuses it afterwards.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

internal object VastVideoHtmlAsset {
    private const val ASSET_NAME = "cloudx_vast_video.html"

    @Volatile
    private var cachedTemplate: String? = null

    fun load(context: Context): String {
        // Lock-free path once cached; the lock and recheck stop concurrent first calls from each
        // reading the asset.
        cachedTemplate?.let { return it }
        return synchronized(this) {
            cachedTemplate ?: context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }.also {
                cachedTemplate = it
            }
        }
    }
}
