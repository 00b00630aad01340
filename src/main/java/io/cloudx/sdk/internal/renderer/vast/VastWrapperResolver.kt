/*
 * Resolves a VAST response into one inline ad by following wrapper documents: each wrapper is
 * parsed, kept, and its ad tag URI fetched until an inline document arrives. The resolve loop
 * shares its list of collected wrapper ads with withWrapperErrors, which folds their error URLs
 * into any failure, and with flatten, which merges their tracking data into the final ad. Fetches
 * use a derived HTTP client with a whole-call timeout and a response size cap, and chain depth is
 * capped as well.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class VastWrapperResolver(
    private val parser: VastParser,
    client: OkHttpClient,
    fetchTimeout: Duration = WRAPPER_FETCH_TIMEOUT,
) {
    /**
     * Redirects that switch between HTTPS and HTTP are not followed, so the HTTPS check in fetch
     * also holds after a redirect.
     */
    private val httpClient = client
        .newBuilder()
        .callTimeout(fetchTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    /**
     * On success, depth is the number of wrappers followed: for root wrapper, then wrapper, then
     * inline, depth is 2.
     */
    suspend fun resolve(rootXml: String): CXResult<VastResolvedAd> {
        val wrapperAds = mutableListOf<VastAd>()
        var xml = rootXml
        var depth = 0
        while (true) {
            // The whole when is returned, so every branch ends the loop except a successful fetch,
            // whose continue skips the return and parses the fetched XML next.
            return when (val parsed = parser.parse(xml)) {
                is CXResult.Failure -> parsed.withWrapperErrors(wrapperAds)
                is CXResult.Success -> when (val document = parsed.value) {
                    is VastDocument.Inline -> VastResolvedAd(document.ad.flatten(wrapperAds), depth).toSuccess()
                    is VastDocument.Wrapper -> {
                        wrapperAds += document.wrapperAd
                        depth += 1
                        // Depth is raised before the check, so with a limit of 5 the sixth wrapper
                        // fails with 302 and up to five wrapper fetches can happen.
                        if (depth > MAX_WRAPPER_DEPTH) {
                            // The wrapper that broke the limit is already in wrapperAds, so its
                            // error URLs are reported too.
                            return vastFailure(302, "VAST wrapper chain exceeds $MAX_WRAPPER_DEPTH levels.")
                                .withWrapperErrors(wrapperAds)
                        }
                        when (val fetched = fetch(document.adTagUri)) {
                            is CXResult.Failure -> fetched.withWrapperErrors(wrapperAds)
                            is CXResult.Success -> {
                                xml = fetched.value
                                continue
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only failures caused by a VastException are rebuilt. Its own wrapper error URLs come first,
     * then each wrapper's, deduplicated. If the merged list is empty, the original failure is
     * returned unchanged. The rebuilt failure keeps the code and message, and takes the
     * exception's inner cause.
     */
    private fun CXResult.Failure.withWrapperErrors(wrapperAds: List<VastAd>): CXResult.Failure {
        val vast = error.cause as? VastException ?: return this
        val errors = (vast.wrapperErrorUrls + wrapperAds.flatMap(VastAd::errorUrls)).distinct()
        if (errors.isEmpty()) {
            return this
        }
        return vastFailure(
            code = vast.vastErrorCode,
            message = vast.message ?: "VAST wrapper error",
            cause = vast.cause,
            wrapperErrorUrls = errors,
        )
    }

    private suspend fun fetch(adTagUri: String): CXResult<String> {
        if (!adTagUri.startsWith("https://", ignoreCase = true)) {
            return vastFailure(300, "VASTAdTagURI must be HTTPS: $adTagUri")
        }
        val url = adTagUri.toHttpUrlOrNull()
            ?: return vastFailure(300, "Invalid VASTAdTagURI: $adTagUri")
        // The blocking execute call runs inside the IO context.
        return withIOContext {
            try {
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@use vastFailure(300, "Wrapper fetch returned HTTP ${response.code}.")
                    }
                    val body = response.body ?: return@use vastFailure(300, "Wrapper fetch returned an empty body.")
                    val source = body.source()
                    // Buffering one byte past the cap tells whether the body is too large.
                    if (source.request(MAX_WRAPPER_RESPONSE_BYTES + 1L)) {
                        return@use vastFailure(300, "Wrapper response exceeds $MAX_WRAPPER_RESPONSE_BYTES bytes.")
                    }
                    val charset = body.contentType()?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
                    // When request returned false, the stream is exhausted, so the buffer holds
                    // the whole body.
                    source.buffer.readString(charset).toSuccess()
                }
            } catch (exception: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a VAST
                // failure.
                throw exception
            } catch (exception: InterruptedIOException) {
                // Caught before IOException, of which it is a subclass, so timeouts map to 301
                // rather than 300.
                vastFailure(301, "Wrapper fetch timed out: $adTagUri", exception)
            } catch (exception: IOException) {
                vastFailure(300, "Wrapper fetch failed: ${exception.message}", exception)
            }
        }
    }

    /**
     * URLs are ordered wrapper-first, outermost to inline, and deduplicated. Companions are the
     * exception: the inline ad's companions come first.
     */
    private fun VastAd.flatten(wrapperAds: List<VastAd>): VastAd {
        // With no wrappers, the inline ad is returned as parsed, without deduplication.
        if (wrapperAds.isEmpty()) return this
        val allAds = wrapperAds + this

        // Linked maps keep events in first-seen order across the chain.
        val trackingEvents = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        for (ad in allAds) {
            for ((event, urls) in ad.linear.trackingEvents) {
                trackingEvents.getOrPut(event) { mutableListOf() } += urls
            }
        }

        val progressEvents = linkedMapOf<VastSkipOffset, MutableList<String>>()
        for (ad in allAds) {
            for (progress in ad.linear.progressEvents) {
                progressEvents.getOrPut(progress.offset) { mutableListOf() } += progress.urls
            }
        }

        return copy(
            impressionUrls = (wrapperAds.flatMap(VastAd::impressionUrls) + impressionUrls).distinct(),
            errorUrls = (wrapperAds.flatMap(VastAd::errorUrls) + errorUrls).distinct(),
            viewableImpressionUrls = (
                wrapperAds.flatMap(VastAd::viewableImpressionUrls) +
                    viewableImpressionUrls
            ).distinct(),
            linear = linear.copy(
                trackingEvents = trackingEvents.mapValues { (_, urls) -> urls.distinct() },
                progressEvents = progressEvents.map { (offset, urls) ->
                    VastProgressEvent(offset, urls.distinct())
                },
                clickTrackingUrls = (
                    wrapperAds.flatMap { it.linear.clickTrackingUrls } +
                        linear.clickTrackingUrls
                ).distinct(),
            ),
            companions = (companions + wrapperAds.flatMap(VastAd::companions)).distinct(),
            verifications = (wrapperAds.flatMap(VastAd::verifications) + verifications).distinct(),
        )
    }

    internal companion object {
        internal const val MAX_WRAPPER_DEPTH = 5
        /**
         * The limit is 2 MiB.
         */
        internal const val MAX_WRAPPER_RESPONSE_BYTES = 2_097_152
        val WRAPPER_FETCH_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)
    }
}
