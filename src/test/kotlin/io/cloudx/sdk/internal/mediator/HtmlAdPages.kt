/*
 * Gives the ad tests one idle loop that also completes each HTML ad WebView's page load, so
 * renderers waiting on onPageFinished can go on.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Looper
import android.webkit.WebView
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.idleMain
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper until [done] holds or [timeoutMs] passes, finishing the page load of each
 * HTML ad WebView once its markup is set, as a browser would (Robolectric's WebView loads nothing).
 * Needs the renderer tests' [ShadowWebViewCompat] (and `ShadowWebViewFeature`) in the test's shadows.
 * A positive [stepMs] also moves the main looper's clock on by that much per round, for work that
 * waits on delays (e.g. the viewability poll before an impression counts).
 */
internal fun idleFinishingAdPages(timeoutMs: Long = 15_000, stepMs: Long = 0, done: () -> Boolean) {
    // Identity set, so each WebView is reported finished once across rounds, whatever its equals
    // does.
    val finished = Collections.newSetFromMap(IdentityHashMap<WebView, Boolean>())
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        // With stepMs 200 each round moves the looper clock 200 ms, so a one-second delay is
        // reached after five rounds.
        if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)) else idleMain()
        ShadowWebViewCompat.listeners.map { it.webView }.forEach { webView ->
            val shadow = shadowOf(webView)
            // Only WebViews given markup through loadDataWithBaseURL count; one without markup yet
            // is tried again next round.
            if (webView !in finished && shadow.lastLoadDataWithBaseURL != null) {
                finished += webView
                shadow.webViewClient.onPageFinished(webView, "https://appassets.androidplatform.net/")
            }
        }
        // Leaves background threads time between rounds.
        Thread.sleep(10)
    }
}
