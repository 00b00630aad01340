/*
 * Turns an adapter's extras callbacks into the result of a suspended call, resuming the
 * continuation with either a string map or a failure; the Bundle overload converts its values and
 * reuses the map path.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Listener for extras loading from adapter.
 */
class BidExtrasListener(
    private val continuation: CancellableContinuation<CXResult<Map<String, String>>>
) : CloudXAdapterBidExtrasListener {
    @Deprecated("Deprecated in 4.1.8. Use onExtrasProvided(Bundle).")
    override fun onExtrasProvided(extras: Map<String, String>) {
        // Resumes only while active, so a later second callback or a cancelled request is ignored.
        if (continuation.isActive) {
            continuation.resume(extras.toSuccess())
        }
    }

    @Suppress("DEPRECATION")
    override fun onExtrasProvided(extras: Bundle) {
        // Null values become empty strings, so a key "a" holding null yields "a" to "".
        onExtrasProvided(extras.keySet().associateWith { key -> extras.get(key)?.toString().orEmpty() })
    }

    override fun onExtrasProvisionFailed(error: CloudXError) {
        if (continuation.isActive) {
            continuation.resume(error.toFailure())
        }
    }
}
