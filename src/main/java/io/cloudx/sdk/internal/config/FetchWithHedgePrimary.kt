/*
 * Sends the init config request once through the API's regular client, using the primary timeout.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.util.CXResult
import okhttp3.Request

private suspend inline fun primaryInitConfig(api: ConfigApi, request: Request): CXResult<Config> = api.executeConfigRequest(client = api.httpClient, request = request, timeoutMs = INIT_CONFIG_TIMEOUT_MS)
