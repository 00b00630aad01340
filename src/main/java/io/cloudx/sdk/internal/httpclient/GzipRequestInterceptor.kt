/*
 * Network interceptor that swaps a request's body for a wrapper that streams it through gzip, and
 * adjusts the headers to match. Compression happens while OkHttp writes the body out.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Compresses request bodies with gzip and sets `Content-Encoding: gzip`; requests without a body
 * or already encoded pass unchanged.
 */
internal class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        // A Content-Encoding the caller already set means the body is never encoded twice, and
        // requests without a body, such as GET, pass as they are.
        if (body == null || request.header("Content-Encoding") != null) return chain.proceed(request)
        val gzipped = request.newBuilder()
            .header("Content-Encoding", "gzip")
            // This runs as a network interceptor, after the bridge set Content-Length for the
            // uncompressed body: the compressed body of unknown length goes out chunked.
            .removeHeader("Content-Length")
            .header("Transfer-Encoding", "chunked")
            .method(request.method, body.gzip())
            .build()
        return chain.proceed(gzipped)
    }

    private fun RequestBody.gzip(): RequestBody = object : RequestBody() {
        // The content type is unchanged; only the encoding differs.
        override fun contentType(): MediaType? = this@gzip.contentType()

        // Unknown after compression.
        override fun contentLength(): Long = -1

        override fun writeTo(sink: BufferedSink) {
            // Closing the buffered gzip sink through use flushes the remaining data and writes the
            // gzip trailer.
            GzipSink(sink).buffer().use { this@gzip.writeTo(it) }
        }
    }
}
