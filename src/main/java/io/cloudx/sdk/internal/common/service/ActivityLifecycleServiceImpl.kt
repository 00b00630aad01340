/*
 * Tracks the currently resumed activity in a StateFlow. Application lifecycle callbacks,
 * registered at construction, feed that flow. Callers can read the value or suspend until a given
 * activity is resumed.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Follows the app's activities: the one resumed now, or null while none is.
 */
internal class ActivityLifecycleServiceImpl(
    application: Application,
) : ActivityLifecycleService, Application.ActivityLifecycleCallbacks {

    private val resumed = MutableStateFlow<Activity?>(null)

    override val currentResumedActivity: StateFlow<Activity?> = resumed

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override suspend fun awaitActivityResume(activity: Activity) {
        // Returns at once when the activity is already the current value, because first checks the
        // StateFlow's present value; activities are compared by identity.
        resumed.first { it === activity }
    }

    override fun onActivityResumed(activity: Activity) {
        resumed.value = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears only when this activity is the recorded one, so pausing or destroying any other
        // activity leaves the current value in place.
        if (resumed.value === activity) resumed.value = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (resumed.value === activity) resumed.value = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
