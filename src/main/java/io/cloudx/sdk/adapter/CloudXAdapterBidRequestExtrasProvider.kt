/*
 * Supplies bid request extras: provideExtras answers through the params listener, and may run on
 * any thread unless overridden.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterBidRequestExtrasProvider {

    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)

    @Deprecated(
        message = "Unused on v2 wire. Server-side BidderEnricher resolves prebid bidder params.",
        level = kotlin.DeprecationLevel.ERROR,
    )
    /**
     * Kotlin callers get a compile error; the default returns null.
     */
    open fun provideBidderParams(): Map<String, Any>? = null

    open val extrasThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.ANY
}
