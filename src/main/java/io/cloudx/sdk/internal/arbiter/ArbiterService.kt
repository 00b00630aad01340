package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.util.CXResult
import org.json.JSONObject

internal class ArbiterService(
    private val appKey: String,
    private val arbiterApi: ArbiterApi,
    private val arbiterRequestProvider: ArbiterRequestProvider,
) {
    /**
     * Runs arbiter comparison for a group of raw bids.
     *
     * Failures are returned as [CXResult.Failure] so the coordinator can own the fallback policy.
     */
    suspend fun runArbiter(
        id: String,
        configuration: CloudXArbiterConfiguration
    ): CXResult<CloudXArbiterResult> {
        // The request body is built before the call, so a throw from the provider escapes here
        // instead of becoming a Failure.
        val body: JSONObject = arbiterRequestProvider.create(id, configuration)
        // Only a successful response is mapped; the caller's id is reused so the result matches
        // the request that produced it.
        return arbiterApi.runArbiter(
            appKey = appKey,
            requestJson = body
        ).map { response ->
            CXArbiterResult(
                id = id,
                platform = response.platform,
                platformName = response.platformName,
                bidId = response.bidId,
                extras = response.extras
            )
        }
    }
}
