/*
 * Defines the contract for ad adapter wrappers: a suspending load that returns a CXResult, plus
 * last-error reporting, destruction and the CloudXAd interface.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

internal interface CXAdapterWrapper : LastErrorEvent, CloudXDestroyable, CloudXAd {
    suspend fun load(): CXResult<Unit>
}
