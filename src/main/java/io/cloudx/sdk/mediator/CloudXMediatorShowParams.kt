/*
 * Data for showing an ad: the hosting Activity plus optional placement and custom data strings.
 */
package io.cloudx.sdk.mediator

import android.app.Activity
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorShowParams {

    val activity: Activity

    val placement: String?

    val customData: String?
}
