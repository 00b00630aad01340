/*
 * Reads the MRAID JavaScript template from assets once and keeps it for every later call.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context

internal object MraidJavaScriptAsset {
    private const val ASSET_NAME = "cloudx_mraid.js"

    @Volatile private var cachedTemplate: String? = null

    fun load(context: Context): String {
        // Lock-free fast path; the locked recheck keeps concurrent first calls from reading the
        // asset twice.
        cachedTemplate?.let { return it }
        return synchronized(this) {
            cachedTemplate ?: context.assets.open(ASSET_NAME).bufferedReader().use {
                it.readText()
            }.also { cachedTemplate = it }
        }
    }
}
