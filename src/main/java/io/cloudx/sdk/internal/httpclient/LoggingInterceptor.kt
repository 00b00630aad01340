/*
 * Logs a request line before the call and a result line after it, with either the elapsed time or
 * the failure message.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import okhttp3.Interceptor

private const val TAG = "CloudXHttp"

/** Logs each request's method, URL, response code and duration at debug level. */
internal fun createLoggingInterceptor(): Interceptor = Interceptor { chain ->
    val request = chain.request()
    // nanoTime is monotonic; dividing by 1,000,000 turns 2,500,000 ns into 2 ms.
    val start = System.nanoTime()
    CXLogger.d(TAG, "--> ${request.method} ${request.url}")
    try {
        chain.proceed(request).also { response ->
            val tookMs = (System.nanoTime() - start) / 1_000_000
            CXLogger.d(TAG, "<-- ${response.code} ${request.url} (${tookMs}ms)")
        }
    } catch (e: Exception) {
        CXLogger.d(TAG, "<-- HTTP FAILED ${request.url}: ${e.message}")
        // Rethrown, so logging never swallows the failure.
        throw e
    }
}
