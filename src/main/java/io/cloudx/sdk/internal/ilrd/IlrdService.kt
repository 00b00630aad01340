package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * ILRD service: iterates over [providers] at [subscribe] time and merges
 * their `events` SharedFlows into a single [events] SharedFlow.
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdService"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("IlrdService")

    /**
     * No replay and no extra buffer: emit suspends the forwarding coroutine until every current
     * collector of events has taken the event, and events emitted while nothing collects are
     * dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()

    /** Merged SharedFlow combining events from all successfully subscribed providers. */
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    /**
     * Subscribes to all registered [providers]. Launches a coroutine
     * per provider to forward its `events` into [events]. Returns a
     * [CXResult.Failure] if no provider subscribes successfully.
     */
    fun subscribe(): CXResult<Unit> {
        var anySuccess = false

        for ((_, provider) in providers) {
            // UNDISPATCHED runs the collector up to its first suspension in collect before
            // provider.subscribe() is called, so events the provider emits during or right after
            // subscribing are not missed.
            val collectionJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                provider.events.collect { event ->
                    _events.emit(event)
                }
            }

            when (val result = provider.subscribe()) {
                is CXResult.Success -> anySuccess = true
                is CXResult.Failure -> {
                    // A failed provider's collector is stopped so it does not keep forwarding into
                    // events; the loop goes on with the remaining providers.
                    collectionJob.cancel()
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }

        // One successful provider is enough for success; an empty providers map yields the
        // failure.
        return if (anySuccess) {
            Unit.toSuccess()
        } else {
            CloudXErrorCode.INTERNAL_ERROR.toFailure(
                "All ILRD providers failed to subscribe",
            )
        }
    }

    /** Calls [IlrdProvider.unsubscribe] on every provider and logs failures. */
    fun unsubscribe() {
        // Every provider is unsubscribed even when an earlier one fails; collection jobs launched
        // by subscribe keep running.
        providers.forEach { (_, provider) ->
            provider.unsubscribe().onFailure {
                logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${it.formattedMessage}")
            }
        }
    }

    companion object {
        private const val TAG = "IlrdService"
    }
}
