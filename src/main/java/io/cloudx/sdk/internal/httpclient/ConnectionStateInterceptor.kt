/*
 * Copies a request's connection-state tag into a header just before the request goes on the wire;
 * untagged requests pass through untouched.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor stamping [HEADER_CONNECTION_STATE] on requests that carry a
 * [CXConnectionState] (see [markInternal]); the state is resolved by [ConnectionStateEventListener].
 */
internal class ConnectionStateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The header value comes from consumeHeaderValue, called once each time the request passes
        // this interceptor.
        val state = request.tag(CXConnectionState::class.java) ?: return chain.proceed(request)
        return chain.proceed(
            request.newBuilder().header(HEADER_CONNECTION_STATE, state.consumeHeaderValue()).build()
        )
    }
}
