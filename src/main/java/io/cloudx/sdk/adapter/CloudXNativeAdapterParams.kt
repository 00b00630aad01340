/*
 * Extends the shared adapter factory params with the listener that native ad adapters report to.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Native Ad adapter params
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CloudXNativeAdapterParams : CloudXAdapterFactoryParams {
    public val listener: CloudXNativeAdAdapterListener
}
