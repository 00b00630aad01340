/*
 * Keeps the WebView User-Agent in memory and in a persisted store. warmUp does the costly
 * resolution and writes both; readers try memory, then the store, then the http.agent property.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * The WebView User-Agent: resolved once by [warmUp] (slow, may need WebView loading), cached in
 * memory and in [store] so later sessions have it at once.
 */
internal class UserAgentProvider(
    private val store: UserAgentStore,
    private val resolveUserAgent: () -> String?,
) {
    /**
     * Volatile, so a value set by warmUp on one thread is seen by readers on other threads.
     */
    @Volatile
    private var cached: String? = null

    /** The cached User-Agent, or null until one was resolved in this or an earlier session. */
    fun getUserAgent(): String? = cached ?: store.read()?.also { cached = it }

    /** [getUserAgent], or the platform's `http.agent` when none is cached yet. */
    fun userAgentOrFallback(): String = getUserAgent() ?: System.getProperty("http.agent").orEmpty()

    fun warmUp() {
        // A resolution that throws or comes back blank returns early and leaves both the memory
        // cache and the store as they were.
        val userAgent = runCatching { resolveUserAgent() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return
        cached = userAgent
        store.write(userAgent)
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            UserAgentProvider(SharedPreferencesUserAgentStore(context)) {
                WebSettings.getDefaultUserAgent(context)
            }
        }

        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
