@file:JvmName("VastMediaRequestHandlerKt")

package io.cloudx.sdk.internal.renderer.vast

import kotlin.math.max
import kotlin.math.min

/**
 * Parses a single-range `Range: bytes=<spec>` header against a known resource length.
 *
 * Supports three single-range forms:
 * - `bytes=S-E` — explicit start and inclusive end.
 * - `bytes=S-`  — open-ended (start to EOF).
 * - `bytes=-N`  — suffix length (last N bytes).
 *
 * Multi-range (`bytes=A-B,C-D`) is not supported; callers fall back to a `200 OK`.
 *
 * Past-EOF starts and zero-length suffixes yield [ByteRange.Unsatisfiable]; everything else
 * that cannot be parsed collapses to [ByteRange.NotRanged] so the caller can serve a
 * full `200 OK`.
 */
internal fun parseByteRange(header: String?, totalBytes: Long): ByteRange {
    // An empty file has no satisfiable range, so it is served whole as a plain 200.
    if (header == null || totalBytes <= 0) return ByteRange.NotRanged

    val trimmed = header.trim()
    if (!trimmed.startsWith("bytes=", ignoreCase = true)) {
        // Unknown range unit (e.g. `items=`) — let the caller serve the full body.
        return ByteRange.NotRanged
    }
    val spec = trimmed.substring("bytes=".length)
    // Any comma means a multi-range request, which falls back to the full body.
    if (',' in spec) return ByteRange.NotRanged

    // With limit 2, "5-10-20" gives end "10-20", which fails toLongOrNull and yields NotRanged.
    val parts = spec.split('-', limit = 2)
    if (parts.size != 2) return ByteRange.NotRanged
    val startStr = parts[0].trim()
    val endStr = parts[1].trim()

    return if (startStr.isEmpty()) {
        // Suffix-length form: bytes=-N (serve the last N bytes).
        val n = endStr.toLongOrNull() ?: return ByteRange.NotRanged
        if (n < 0L) return ByteRange.NotRanged
        // A zero-length suffix selects no bytes, so it is unsatisfiable rather than ignored.
        if (n == 0L) return ByteRange.Unsatisfiable
        // A suffix longer than the file is clamped to the whole file: total 500, bytes=-800 gives
        // 0-499.
        val first = max(0L, totalBytes - n)
        ByteRange.Slice(first, totalBytes - 1)
    } else {
        val first = startStr.toLongOrNull() ?: return ByteRange.NotRanged
        if (first < 0L) return ByteRange.NotRanged
        if (first >= totalBytes) return ByteRange.Unsatisfiable

        val last = if (endStr.isEmpty()) {
            totalBytes - 1
        } else {
            val requestedEnd = endStr.toLongOrNull() ?: return ByteRange.NotRanged
            // A reversed range such as 200-100 is ignored, not rejected, so the full body is sent.
            if (requestedEnd < first) return ByteRange.NotRanged
            // An end past EOF is clamped: total 1000, bytes=900-5000 gives 900-999.
            min(requestedEnd, totalBytes - 1)
        }
        ByteRange.Slice(first, last)
    }
}
