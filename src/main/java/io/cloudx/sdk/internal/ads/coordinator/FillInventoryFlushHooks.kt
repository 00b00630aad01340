/*
 * Asks AdUnitCoordinators to flush fills that are not yet committed when one of four signals
 * arrives: a memory trim at or above a threshold level, a change to an IAB privacy key in the IAB
 * SharedPreferences, a manual privacy state change, or an activity being destroyed. Each listener
 * is held in a field, so stop hands the same instances back to the unregister calls that start
 * passed to the register calls. Memory and privacy triggers flush every coordinator, while
 * destruction flushes only fills tied to that activity.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Flushes uncommitted fills on memory pressure, IAB or manual privacy changes,
 * and activity destruction.
 */
internal class FillInventoryFlushHooks(
    context: Context,
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
) {

    /**
     * Keeps the application context rather than the given context, so the registrations are not
     * bound to a caller's Activity.
     */
    private val appContext: Context = context.applicationContext
    private val logger: CloudXLogger =
        CXLogger.forComponent("FillInventoryFlushHooks")

    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // TRIM_MEMORY_RUNNING_LOW is 15 here; a level of 10 is ignored, while 15, 20 or 80
            // flushes.
            if (level >= TRIM_MEMORY_RUNNING_LOW) {
                logger.i("onTrimMemory($level) — flushing uncommitted fills")
                AdUnitCoordinators.flushAll(reason = "memory")
            }
        }

        @Suppress("EmptyFunctionBlock")
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        // Routes onLowMemory through onTrimMemory at TRIM_MEMORY_COMPLETE (80), which is above the
        // threshold, so it flushes.
        @Suppress("DEPRECATION")
        override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            // Flushes only this activity's uncommitted fills, unlike the other hooks.
            AdUnitCoordinators.flushUncommittedForActivity(activity)
        }

        @Suppress("EmptyFunctionBlock")
        override fun onActivityCreated(a: Activity, b: Bundle?) = Unit

        @Suppress("EmptyFunctionBlock")
        override fun onActivityStarted(a: Activity) = Unit

        @Suppress("EmptyFunctionBlock")
        override fun onActivityResumed(a: Activity) = Unit

        @Suppress("EmptyFunctionBlock")
        override fun onActivityPaused(a: Activity) = Unit

        @Suppress("EmptyFunctionBlock")
        override fun onActivityStopped(a: Activity) = Unit

        @Suppress("EmptyFunctionBlock")
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
    }

    /**
     * Fires for any key written to the IAB preferences; only keys in IAB_PRIVACY_KEYS cause a
     * flush.
     */
    private val spListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
            if (key in PrivacyForwarder.IAB_PRIVACY_KEYS) {
                logger.i("IAB privacy key changed: $key — flushing uncommitted fills")
                AdUnitCoordinators.flushAll(reason = "privacy_change")
            }
        }

    /**
     * Held as a field so removeOnChangedListener receives the same lambda instance that was added.
     */
    private val manualListener: () -> Unit = {
        logger.i("Manual privacy state changed — flushing uncommitted fills")
        AdUnitCoordinators.flushAll(reason = "privacy_change")
    }

    /**
     * When the application context is not an Application, the activity callbacks are skipped and
     * activity destruction triggers no flush.
     */
    fun start() {
        (appContext as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        appContext.registerComponentCallbacks(componentCallbacks)
        // SharedPreferences holds change listeners only weakly, so this object must keep
        // spListener referenced for callbacks to keep arriving.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.addOnChangedListener(manualListener)
        logger.d("Started")
    }

    /**
     * Undoes each registration made in start, using the same listener instances.
     */
    fun stop() {
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        appContext.unregisterComponentCallbacks(componentCallbacks)
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.removeOnChangedListener(manualListener)
        logger.d("Stopped")
    }

    private companion object {
        // Minimum onTrimMemory level that triggers a flush; lower levels are ignored.
        const val TRIM_MEMORY_RUNNING_LOW = 15
    }
}
