/*
 * Declares what an app-open adapter receives when it is created: its ad unit id, the adm string
 * and the listener for its events.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenAdapterParams : CloudXAdapterParams {
    val adUnitId: String
    val adm: String
    val listener: CloudXAppOpenAdapterListener
}
