package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

// Coroutine body of a single attempt: delegates to loadSource with the captured attempt state.
internal class LoadAttemptResult<T : AdWrapper>(
    private val attemptContext: TelemetryAuctionContext,
    private val loader: OrchestratorAdLoader<T>,
    private val loadStartTimeMs: Long,
    private val orchestrationId: String,
    private val attempt: Config.MediatorAttempt,
    private val floorRevenuePerImpressionUsd: Double?,
    private val completedCandidate: AtomicReference<OrchestratorAdCandidate<T>?>,
) : suspend (CoroutineScope) -> CXResult<OrchestratorAdCandidate<T>> {
    /**
     * The scope argument is unused, because every input was captured at construction.
     * completedCandidate is a shared reference, so anything loadSource stores in it is seen by
     * the code that created this body.
     */
    override suspend fun invoke(scope: CoroutineScope): CXResult<OrchestratorAdCandidate<T>> =
        OrchestratorAdLoader.loadSource(
            attemptContext = attemptContext,
            loader = loader,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            attempt = attempt,
            floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
            completedCandidate = completedCandidate,
        )
}
