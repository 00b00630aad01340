/*
 * Fills macro tokens in a tracking or click URL: substitute passes each token through replace,
 * URL-encoding text values, then deletes any bracketed uppercase token still left. Timestamp and
 * cache-busting tokens are always filled, while playhead, asset URI and error code are filled only
 * when non-null, so the missing ones get stripped. The clock and random source are parameters, so
 * callers can pass fixed values for repeatable output.
 */
package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.text.Regex
import kotlin.time.Duration

/** Substitutes IAB VAST core macros into tracking/click URLs and strips unresolved macros. */
object VastMacros {

    private const val TIMESTAMP = "[TIMESTAMP]"
    private const val CACHEBUSTING = "[CACHEBUSTING]"
    private const val CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]"
    private const val ASSETURI = "[ASSETURI]"
    private const val ERRORCODE = "[ERRORCODE]"

    /** Substitutes known macros and strips the (possibly still) unresolved ones. */
    fun substitute(
        url: String,
        values: VastMacroValues,
        nowEpochMs: Long = System.currentTimeMillis(),
        random: Random = Random.Default,
    ): String {
        var result = url
        result = replace(result, TIMESTAMP) { encode(formatTimestamp(nowEpochMs)) }
        // Pads to eight digits, for example 42 becomes 00000042.
        result = replace(result, CACHEBUSTING) {
            String.format(Locale.US, "%08d", random.nextInt(100_000_000))
        }
        values.contentPlayhead?.let { playhead ->
            result = replace(result, CONTENTPLAYHEAD) { encode(formatPlayhead(playhead)) }
        }
        values.assetUri?.let { uri ->
            result = replace(result, ASSETURI) { encode(uri) }
        }
        values.errorCode?.let { code ->
            result = replace(result, ERRORCODE) { code.toString() }
        }
        // Runs last, so it removes only tokens no step above filled, including unknown ones.
        return MACRO_TOKEN_REGEX.replace(result, "")
    }

    /**
     * The value is computed only when the token is present, and every occurrence gets that same
     * value.
     */
    private fun replace(str: String, token: String, value: () -> String): String =
        if (str.contains(token)) str.replace(token, value()) else str

    /** URL-encodes so values survive being placed in a query string. */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Epoch 0 formats as 1970-01-01T00:00:00.000+0000 before encoding.
     */
    private fun formatTimestamp(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(epochMs))

    /**
     * Hours do not wrap at 24, for example 3,723,456 ms gives 01:02:03.456.
     */
    private fun formatPlayhead(playhead: Duration): String {
        val totalMs = playhead.inWholeMilliseconds
        val totalSec = totalMs / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        val millis = totalMs % 1000
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, millis)
    }

    // Any remaining macro-shaped token: `[` then uppercase name, then `]`.
    private val MACRO_TOKEN_REGEX = Regex("\\[[A-Z][A-Z0-9_]*]")
}
