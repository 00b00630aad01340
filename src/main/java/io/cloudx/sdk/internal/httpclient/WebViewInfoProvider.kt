/*
 * Resolves the current WebView package version once when warmUp is called and caches it, so that
 * versionOrNull only reads the cache and returns null until a resolution succeeds.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import androidx.webkit.WebViewCompat
import io.cloudx.sdk.internal.util.ContextSingleton

class WebViewInfoProvider(private val resolveVersion: () -> String?) {
    @Volatile
    private var warmedVersion: String? = null

    fun warmUp() {
        // An exception or a null result keeps the previously cached version.
        runCatching { resolveVersion() }.getOrNull()?.let { warmedVersion = it }
    }

    fun versionOrNull(): String? = warmedVersion

    companion object {
        /**
         * Builds the provider on WebViewCompat's current WebView package version name.
         */
        private val singleton = ContextSingleton { context ->
            WebViewInfoProvider { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }
        }

        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
