package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.warrantsHedge
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient
import okhttp3.Request

private suspend inline fun hedgeInitConfig(
    api: ConfigApi,
    request: Request,
    onVerdict: (ResolverVerdict) -> Unit,
    rescueClient: OkHttpClient
): CXResult<Config>? {
    // The verdict is handed to onVerdict before the hedge decision, so the caller sees it even
    // when this returns null.
    val resolverVerdict = api.probe.probe(request.url.host).also(onVerdict)
    // A null return means no hedge was sent.
    if (!resolverVerdict.warrantsHedge) return null
    api.logger.w("Resolver suspicion ($resolverVerdict); hedging init with cache-bypass DNS")
    // Uses the shorter rescue timeout, 8,000 ms against the primary's 15,000 ms.
    return api.executeConfigRequest(client = rescueClient, request = request, timeoutMs = INIT_CONFIG_RESCUE_TIMEOUT_MS)
}
