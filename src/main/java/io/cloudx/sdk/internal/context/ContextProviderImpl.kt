/*
 * Resolves contexts from the lifecycle service's current resumed Activity, falling back to the
 * application context when none is resumed.
 */
package io.cloudx.sdk.internal.context

import android.app.Activity
import android.content.Context

import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.internal.common.service.ActivityLifecycleService

internal class ContextProviderImpl(
    private val applicationContext: Context,
    private val activityLifecycleService: ActivityLifecycleService,
) : CloudXContextProvider {

    override val context: Context get() = activityOrNull ?: applicationContext
    /**
     * Read fresh from the StateFlow on each access, never cached.
     */
    override val activityOrNull: Activity? get() = activityLifecycleService.currentResumedActivity.value
}
