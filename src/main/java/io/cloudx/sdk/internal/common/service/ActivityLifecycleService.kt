/*
 * Declares a service that publishes the current resumed Activity as a StateFlow and offers a
 * suspending awaitActivityResume for a given Activity.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.Application

import io.cloudx.sdk.internal.ApplicationContext

import kotlinx.coroutines.flow.StateFlow

internal interface ActivityLifecycleService {
    val currentResumedActivity: StateFlow<Activity?>
    suspend fun awaitActivityResume(activity: Activity)

    companion object {
        val instance: ActivityLifecycleService by lazy {
            // ApplicationContext must be stored before first access or the lateinit read throws,
            // and the cast needs an Application.
            ActivityLifecycleServiceImpl(ApplicationContext() as Application)
        }
    }
}
