/*
 * Collects the per-event telemetry endpoint URLs read from a Config into one value, with one
 * nullable URL for each event kind.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

/**
 * Every property is nullable, so a caller must handle an event kind that has no URL before posting
 * to it.
 */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val orchestratorSelection: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?,
    val adRevenue: String?,
    val gamAuctionResult: String?,
) {

    internal companion object {

        /**
         * Maps each Config endpoint field one to one onto the matching property, passing nulls
         * through unchanged.
         */
        fun create(config: Config): EventTelemetryEndpoints {
            return EventTelemetryEndpoints(
                init = config.sdkInitEndpointUrl,
                bidReq = config.sdkBidReqEndpointUrl,
                loadSuccess = config.sdkLoadSuccessEndpointUrl,
                loss = config.sdkLossEndpointUrl,
                orchestratorSelection = config.sdkOrchestratorSelectionEndpointUrl,
                impression = config.sdkImpressionEndpointUrl,
                click = config.sdkClickEndpointUrl,
                reward = config.sdkRewardEndpointUrl,
                error = config.sdkErrorEndpointUrl,
                adRevenue = config.sdkAdRevenueEndpointUrl,
                gamAuctionResult = config.sdkGamAuctionResultEndpointUrl,
            )
        }
    }
}
