package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.CancellationException

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Closes [this] gate as soon as [job] is cancelled. The handler runs on cancellation
 * (`onCancelling`), so the close lands before the coroutine unwinds. A job that completes
 * normally does not close the gate.
 * Returns the completion handle so the caller can dispose the hook.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job): DisposableHandle =
    job.invokeOnCompletion(
        onCancelling = true,
        invokeImmediately = true,
    ) { cause ->
        if (cause is CancellationException) close()
    }

/**
 * An ad that loads through one network adapter or mediator and can be destroyed.
 */
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {

    suspend fun load(params: AdWrapperLoadParams): CXResult<out CloudXAd>

    /** Set by [io.cloudx.sdk.internal.connector.AdQualityGateHolder] while a quality gate watches this ad. */
    var adQualityRequest: CloudXAdQualityRequest?
        get() = null
        set(@Suppress("UNUSED_PARAMETER") value) {}

    var adQualityRevoker: ((String) -> Unit)?
        get() = null
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /** Uptime at which the load succeeded; 0 until then. */
    val loadedAtUptimeMs: Long get() = 0L

    val deadline: BidDeadline? get() = null

    /** True once the partner reported the loaded ad as expired. */
    val isPartnerExpired: Boolean get() = false
}
