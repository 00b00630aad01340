/*
 * Carries the Activity an adapter needs when showing an ad.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterShowParams {
    val activity: Activity
}
