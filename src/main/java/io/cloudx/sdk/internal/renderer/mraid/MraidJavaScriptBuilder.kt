/*
 * Builds the MRAID bridge script by filling template placeholders with ad, screen and app values.
 * Each build reads the current screen size and package name and packs all variable inputs into a
 * RenderKey. That key is compared with one cached key-and-script pair. On a match the cached
 * script is returned; otherwise the template is rendered again and replaces the cache.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.renderer.renderJsTemplate
import io.cloudx.sdk.internal.renderer.toJavaScriptPlaceholderValue
import io.cloudx.sdk.internal.screen.ScreenInfoProvider

internal class MraidJavaScriptBuilder(
    private val context: Context,
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
) {
    /**
     * Data-class equality lets a single comparison decide whether the cached script can be reused.
     */
    private data class RenderKey(
        val placementType: MraidPlacementType,
        val supportsInlineVideo: Boolean,
        val screenWidthDp: Int,
        val screenHeightDp: Int,
        val advertisingId: String,
        val limitAdTracking: Boolean,
        val rendererDebug: Boolean,
        val appId: String,
    )

    companion object {
        /**
         * Only one rendered result is kept, shared by all builder instances, so alternating inputs
         * re-render each time.
         */
        @Volatile private var cachedRender: Pair<RenderKey, String>? = null
    }

    fun build(
        placementType: MraidPlacementType,
        supportsInlineVideo: Boolean,
        advertisingId: String,
        lat: Boolean,
        template: String = MraidJavaScriptAsset.load(context),
        rendererDebug: Boolean = LogcatHandler.minLevel != CloudXLogLevel.NONE,
    ): String {
        val screenInfo = screenInfoProvider.getScreenInfo()
        val appId = appInfoProvider.effectivePackageName()
        val key = RenderKey(
            placementType = placementType,
            supportsInlineVideo = supportsInlineVideo,
            screenWidthDp = screenInfo.widthDp,
            screenHeightDp = screenInfo.heightDp,
            advertisingId = advertisingId,
            limitAdTracking = lat,
            rendererDebug = rendererDebug,
            appId = appId,
        )
        cachedRender?.takeIf { it.first == key }?.let {
            return it.second
        }
        val values = mutableMapOf<String, String>()

        // String values go through toJavaScriptPlaceholderValue; booleans, numbers and the bridge
        // name are inserted as raw literals.
        fun putFormattedValue(name: String, value: String) {
            values[name] = value.toJavaScriptPlaceholderValue()
        }

        values["SDK_VERSION"] = "4.7.0".toJavaScriptPlaceholderValue()
        values["BRIDGE_NAME"] = "CloudXMRAIDBridge"
        putFormattedValue("IFA", advertisingId)
        values["LIMIT_AD_TRACKING"] = lat.toString()

        putFormattedValue("PLACEMENT_TYPE", placementType.value)
        values["SCREEN_WIDTH"] = screenInfo.widthDp.toString()
        values["SCREEN_HEIGHT"] = screenInfo.heightDp.toString()
        // Maximum size is set to the full screen size here.
        values["MAX_WIDTH"] = screenInfo.widthDp.toString()
        values["MAX_HEIGHT"] = screenInfo.heightDp.toString()
        values["SUPPORTS_INLINE_VIDEO"] = supportsInlineVideo.toString()

        values["RENDERER_DEBUG"] = rendererDebug.toString()
        putFormattedValue("APP_ID", appId)

        // Concurrent builds with new keys may each render, and the last one stored wins the cache.
        return renderJsTemplate(template, values).also {
            cachedRender = key to it
        }
    }
}
