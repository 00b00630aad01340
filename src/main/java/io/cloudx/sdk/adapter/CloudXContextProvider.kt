/*
 * Gives library-group code a Context plus an Activity, which may be null.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXContextProvider {
    val context: Context
    val activityOrNull: Activity?
}
