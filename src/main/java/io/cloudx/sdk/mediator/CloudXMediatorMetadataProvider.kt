/*
 * Abstract source of a mediator's version data: its own and its SDK's version strings, minimum
 * supported SDK version, and API version.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorMetadataProvider {

    abstract val mediatorVersion: String

    abstract val mediatorSdkVersion: String

    abstract val minimumSdkVersion: String

    abstract val minimumSdkVersionCode: Int

    abstract val mediatorApiVersion: Int

    /**
     * Defaults to Android's shared empty Bundle; subclasses override to supply their own.
     */
    open val extras: Bundle
        get() = Bundle.EMPTY
}
