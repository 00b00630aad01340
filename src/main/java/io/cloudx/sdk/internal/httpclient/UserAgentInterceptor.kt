/*
 * Fills in a User-Agent header from UserAgentProvider when the request has none of its own.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the `User-Agent` header of every request to the WebView User-Agent (or its fallback);
 * a header the caller set itself is kept.
 */
internal class UserAgentInterceptor(private val userAgentProvider: UserAgentProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val userAgent = userAgentProvider.userAgentOrFallback()
        // A blank value leaves the request unchanged, for example when no agent is cached and
        // http.agent is unset. Note that the provider is queried even when the caller's header
        // wins.
        if (request.header("User-Agent") != null || userAgent.isBlank()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build())
    }
}
