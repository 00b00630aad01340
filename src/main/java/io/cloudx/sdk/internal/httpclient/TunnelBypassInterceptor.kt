/*
 * An OkHttp interceptor that checks the lowercased request host against two tunnel domains and
 * their subdomains, adds a header only on a match, and then forwards the request.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the `bypass-tunnel-reminder` header to requests to loca.lt and localtunnel.me hosts.
 */
class TunnelBypassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val host = request.url.host.lowercase()

        // The exact and dot-prefixed checks together match "loca.lt" and "a.loca.lt" but reject
        // "fooloca.lt".
        val isTunnelHost =
            (host.endsWith(".loca.lt") || host == "loca.lt") ||
                    (host.endsWith(".localtunnel.me") || host == "localtunnel.me")

        if (isTunnelHost) {
            request = request.newBuilder()
                .header("bypass-tunnel-reminder", "1")
                .build()
        }

        return chain.proceed(request)
    }
}
