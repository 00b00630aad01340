package io.cloudx.sdk.internal.httpclient

import android.os.Build
import okhttp3.OkHttpClient

/**
 * Builds a DNS-rescue client: the supplied base client, but resolving hosts through a
 * [CloudXResilientDns] ladder with a single cache-bypassing rung.
 * Returns null below API 29.
 */
internal object InitDnsRescue {
    fun rescueClientFor(base: OkHttpClient): OkHttpClient? {
        // Below API 29 no rescue client is built and the caller keeps using its own client.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val ladder = CloudXResilientDns(
            listOf(ResolverRung("cacheBypass", CacheBypassHostResolver()))
        )
        // newBuilder shares the base client's configuration; only the resolver differs.
        return base.newBuilder().dns(ladder).build()
    }
}
