package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Fires VAST tracking URLs as fire-and-forget GETs (errors swallowed),
 * with macro expansion applied at fire-time ([VastMacros.substitute]).
 *
 * Hardening:
 * - `followSslRedirects(false)`: an https tracker is never followed
 *   across a redirect to plain http.
 * - Scheme allowlist: only `https://` trackers are fired; `http://` and
 *   other schemes are dropped, never passed to OkHttp.
 * - Tracker URLs longer than [MAX_TRACKER_URL_LENGTH] after macro
 *   substitution are dropped, never fired.
 *
 * Dedupes ("fire once") on the event key plus the raw tracker URL, so the
 * same tracker for the same event is only handled once.
 *
 * **Fail-open contract:** every exception path here swallows and logs —
 * tracking never fails a live impression.
 */
internal class VastEventTracker(
    httpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val telemetry: RendererTelemetry
) {

    /**
     * Copies the caller's client so the redirect setting applies only here; the shared client
     * passed in is left unchanged.
     */
    private val httpClient = httpClient.newBuilder().followSslRedirects(false).build()
    /**
     * Concurrent sets, because fire may run on several threads and add() must claim a key
     * atomically.
     */
    private val firedKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    private val requestedEventKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Fires [urls] for one tracking event: [eventKey] is marked *requested*
     * whenever [urls] is non-empty — even if every URL is later dropped and
     * nothing is actually fired (see [wasRequested]). Then every URL not yet
     * handled for [eventKey] is validated, macro-substituted and fired once.
     */
    private fun fire(
        eventKey: String,
        urls: List<String>,
        macros: VastMacroValues
    ) {
        // An empty list leaves the event unrequested, so wasRequested stays false.
        if (urls.isNotEmpty()) {
            requestedEventKeys.add(eventKey)
        }
        for (url in urls) {
            // The key is claimed before validation, so a URL that is dropped is never retried for
            // the same event, and a repeated URL in one list fires once. Keys use the raw URL, not
            // the substituted one.
            if (!firedKeys.add("$eventKey|$url")) continue
            // Fire only https trackers. http:// is dropped (never fired in
            // the clear); any other scheme is dropped before it reaches OkHttp.
            val scheme = url.trim().substringBefore(':', "").lowercase(Locale.ROOT)
            if (scheme != "https") {
                drop(eventKey, if (scheme == "http") REASON_HTTPS_REQUIRED else REASON_DISALLOWED_SCHEME)
                continue
            }
            // Substitution happens after the scheme check, so a macro value can't change which
            // scheme is tested.
            val finalUrl = VastMacros.substitute(url, macros)
            // Never fire an oversized tracker URL.
            if (finalUrl.length > MAX_TRACKER_URL_LENGTH) {
                drop(eventKey, REASON_URL_LENGTH)
                continue
            }
            // Rejects text that has an https prefix but is still not a well-formed URL, which
            // Request.Builder.url would throw on.
            if (finalUrl.toHttpUrlOrNull() == null) {
                drop(eventKey, REASON_INVALID_URL)
                continue
            }
            // Each beacon runs in its own coroutine, so one slow tracker does not delay the others
            // in the list.
            scope.launch { fireBeacon(eventKey, finalUrl) }
        }
    }

    /**
     * Whether [fire] was ever called for [eventKey] with at least one URL,
     * regardless of whether those URLs were later dropped.
     */
    fun wasRequested(eventKey: String): Boolean = eventKey in requestedEventKeys

    /**
     * Convenience for a [VastTrackingEvent] entry — uses the event's XML
     * name as the event key.
     */
    fun fireTrackingEvent(
        event: VastTrackingEvent,
        urls: List<String>,
        macros: VastMacroValues
    ) {
        fire(event.xmlName, urls, macros)
    }

    fun fireImpressions(urls: List<String>, macros: VastMacroValues) {
        fire(IMPRESSION_KEY, urls, macros)
    }

    fun fireViewableImpressions(urls: List<String>, macros: VastMacroValues) {
        fire(VIEWABLE_IMPRESSION_KEY, urls, macros)
    }

    fun fireProgress(urls: List<String>, macros: VastMacroValues) {
        fire(PROGRESS_KEY, urls, macros)
    }

    fun fireClickTrackings(urls: List<String>, macros: VastMacroValues) {
        fire(CLICK_KEY, urls, macros)
    }

    /** Fires [errorUrls] with the error-code and asset macros, keyed per [vastErrorCode]. */
    fun fireError(errorUrls: List<String>, vastErrorCode: Int, assetUri: String?) {
        // The error code is part of the event key, so the same URL fires once for error 303 and
        // once more for error 100.
        fire(
            "$ERROR_KEY:$vastErrorCode",
            errorUrls,
            VastMacroValues(null, assetUri, vastErrorCode, null)
        )
    }

    /**
     * Fire-and-forget GET on the IO context. Responses outside 200..399 and
     * any exception are dropped with `http_failure` — tracking never fails a
     * live impression. [eventKey] labels the log line only.
     */
    private suspend fun fireBeacon(eventKey: String, url: String) {
        withIOContext {
            try {
                val response = httpClient
                    .newCall(
                        Request.Builder().url(url).get().build()
                    )
                    .execute()
                // Closing the response releases the connection even though the body is never read.
                response.use {
                    // 3xx counts as success: a redirect to another https URL is still followed,
                    // and one to http is not, which this status check cannot see.
                    if (response.code in 200..399) {
                        CXLogger.d(TAG, "Fired VAST '$eventKey' beacon.")
                    } else {
                        drop(eventKey, REASON_HTTP_FAILURE)
                    }
                }
            } catch (e: CancellationException) {
                // Cooperative cancellation must propagate.
                throw e
            } catch (e: Exception) {
                // Fail-open: swallow network failure. Only the event label
                // and the exception message are logged, not the tracker URL.
                drop(eventKey, REASON_HTTP_FAILURE)
                CXLogger.d(TAG, "VAST '$eventKey' beacon failed: ${e.message}")
            }
        }
    }

    /** Tracks (reason-labelled, never the URL) and logs a dropped tracker. */
    private fun drop(eventKey: String, reason: String) {
        telemetry.track("renderer_vast_tracker_dropped", reason)
        CXLogger.d(TAG, "Dropped VAST tracker for '$eventKey': $reason")
    }

    companion object {
        private const val TAG = "VastEventTracker"

        // Reason labels reported with "renderer_vast_tracker_dropped".
        private const val REASON_HTTPS_REQUIRED = "https_required"
        private const val REASON_DISALLOWED_SCHEME = "disallowed_scheme"
        private const val REASON_HTTP_FAILURE = "http_failure"
        private const val REASON_URL_LENGTH = "url_length_exceeded"
        private const val REASON_INVALID_URL = "invalid_url"

        /** A beacon URL longer than this is dropped, never fired. */
        const val MAX_TRACKER_URL_LENGTH = 10 * 1024

        const val IMPRESSION_KEY = "impression"
        const val VIEWABLE_IMPRESSION_KEY = "viewableImpression"
        const val PROGRESS_KEY = "progress"
        const val CLICK_KEY = "click"
        const val ERROR_KEY = "error"
    }
}
