/*
 * Builds a ScreenInfo snapshot of the screen's pixel size, its dp size and its density. Callers
 * get a provider through instance. On the first getScreenInfo call, the lazy property runs
 * computeScreenInfo, and later calls reuse that result. buildInfo.isAtLeastR() picks the branch:
 * maximum window bounds with resource density, or the default display's real metrics. Each branch
 * converts px to dp using the same density it reports.
 */
package io.cloudx.sdk.internal.screen

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.pxToDp

/**
 * Reports the device's screen/display size as a [ScreenInfo] snapshot, on both the new
 * `WindowManager.getMaximumWindowMetrics()` API (API 30+) and the legacy `DisplayMetrics`/
 * `Display.getRealMetrics()` path (API 29 and below).
 *
 * The snapshot is computed at most once per [ScreenInfoProvider] instance and reused.
 */
internal class ScreenInfoProvider(
    private val context: Context,
    private val buildInfo: BuildInfoProvider,
) {
    /**
     * The screen info. Computed lazily on first access and then cached for the lifetime of this
     * [ScreenInfoProvider] instance.
     */
    private val cachedScreenInfo: ScreenInfo by lazy { computeScreenInfo() }

    /**
     * Every call on this instance returns the same object, so later rotation or display changes
     * are not reflected.
     */
    fun getScreenInfo(): ScreenInfo = cachedScreenInfo

    /**
     * NewApi is suppressed because the API 30 call is gated through buildInfo.isAtLeastR(), which
     * lint cannot trace.
     */
    @SuppressLint("NewApi")
    private fun computeScreenInfo(): ScreenInfo {
        // The !! throws if the context yields no WindowManager, and that exception surfaces from
        // the first getScreenInfo call.
        val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!

        return if (buildInfo.isAtLeastR()) {
            getScreenInfoModernApi(windowManager, context)
        } else {
            getScreenInfoLegacyApi(windowManager)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getScreenInfoModernApi(windowManager: WindowManager, context: Context): ScreenInfo {
        // These are the largest bounds a window could occupy, not the current window's size.
        val windowMetrics = windowManager.maximumWindowMetrics
        val bounds = windowMetrics.bounds

        val resources = context.resources
        // Density comes from this context's resources here, while the legacy branch reads it from
        // the display metrics.
        val densityDpi = resources.displayMetrics.densityDpi
        val density = resources.displayMetrics.density

        val widthPx = bounds.width()
        val heightPx = bounds.height()

        return ScreenInfo(
            widthPx = widthPx,
            heightPx = heightPx,
            widthDp = pxToDp(widthPx, density),
            heightDp = pxToDp(heightPx, density),
            densityDpi = densityDpi,
            density = density,
        )
    }

    @Suppress("DEPRECATION")
    private fun getScreenInfoLegacyApi(windowManager: WindowManager): ScreenInfo {
        val displayMetrics = DisplayMetrics()
        if (windowManager.defaultDisplay != null) {
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            // Fallback to context.resources.displayMetrics if defaultDisplay is null
            displayMetrics.setTo(context.resources.displayMetrics)
        }

        val widthPx = displayMetrics.widthPixels
        val heightPx = displayMetrics.heightPixels
        val density = displayMetrics.density

        // Dp values use the reported density; for example, 1080 px at density 2.625 gives about
        // 411 dp, rounded as pxToDp does it.
        return ScreenInfo(
            widthPx = widthPx,
            heightPx = heightPx,
            widthDp = pxToDp(widthPx, density),
            heightDp = pxToDp(heightPx, density),
            densityDpi = displayMetrics.densityDpi,
            density = density,
        )
    }

    companion object {
        /**
         * The factory pairs the given context with a new BuildInfoProvider, and ContextSingleton
         * decides when it runs.
         */
        private val singleton = ContextSingleton { ctx ->
            ScreenInfoProvider(
                context = ctx,
                buildInfo = BuildInfoProvider(),
            )
        }

        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }
}
