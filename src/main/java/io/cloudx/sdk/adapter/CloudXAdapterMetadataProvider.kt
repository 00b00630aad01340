package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterMetadataProvider {
    /**
     * Reported versions describe this adapter and the wrapped network SDK.
     */
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String

    /**
     * Minimum network SDK version supported (human-readable string).
     */
    abstract val minimumSdkVersion: String

    /**
     * Minimum network SDK version code (integer for comparisons).
     */
    abstract val minimumSdkVersionCode: Int

    /**
     * Adapter API version code.
     */
    abstract val adapterApiVersion: Int

    /**
     * Optional adapter-specific metadata.
     * Returns empty Bundle by default.
     */
    open val extras: Bundle get() = Bundle.EMPTY
}
