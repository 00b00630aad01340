package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Serves cached VAST media to the overlay [android.webkit.WebView] with HTTP range support.
 *
 * ### Contract
 * - Handles only `https://appassets.androidplatform.net/cloudx-vast/<filename>`.
 * - Streams `<directory>/<filename>` from disk via [FileInputStream].
 * - Honours `Range: bytes=start-end` → `206 Partial Content` + `Content-Range`.
 * - Returns `416 Range Not Satisfiable` when the requested range cannot be served.
 * - Returns 404 when the file name is invalid or the file does not exist.
 *
 * Returns `null` for requests outside the handled URL prefix.
 */
internal class VastMediaRequestHandler(private val directory: File) {

    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        // Any other scheme or host gets null so the WebView loads the request normally; only this
        // asset origin is served from disk.
        if (uri.scheme != "https" || uri.host != "appassets.androidplatform.net") return null

        val path = uri.path ?: return null
        if (!path.startsWith(PATH_PREFIX)) return null

        val filename = path.removePrefix(PATH_PREFIX)
        // Rejecting '/' and ".." keeps the resolved file inside directory, so a crafted name
        // cannot reach other files.
        if (filename.isBlank() || filename.contains('/') || filename.contains("..")) {
            return notFound()
        }

        val file = File(directory, filename)
        // Directories and missing files both fail isFile, so both get a 404.
        if (!file.isFile) return notFound()

        val contentType = MIME_BY_EXTENSION[file.extension.lowercase(Locale.ROOT)]
            ?: DEFAULT_MIME
        // Read once so the Content-Length, the Content-Range and the range bounds all agree.
        val totalBytes = file.length()

        return when (val ranged = parseByteRange(
            header = request.requestHeaders?.entries
                ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value,
            totalBytes = totalBytes,
        )) {
            ByteRange.NotRanged -> {
                // The file can vanish or become unreadable between the isFile check and the open;
                // that also becomes a 404.
                val input = openStream(file) ?: return notFound()
                WebResourceResponse(
                    contentType,
                    null,
                    200,
                    "OK",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to totalBytes.toString(),
                        "Cache-Control" to "no-store",
                    ),
                    input,
                )
            }

            ByteRange.Unsatisfiable -> WebResourceResponse(
                contentType,
                null,
                416,
                "Range Not Satisfiable",
                mapOf(
                    "Content-Range" to "bytes */$totalBytes",
                    "Cache-Control" to "no-store",
                ),
                ByteArrayInputStream(ByteArray(0)),
            )

            is ByteRange.Slice -> {
                // Slice is always within 0..totalBytes-1, so seeking here stays inside the file.
                val input = openStream(file) ?: return notFound()
                // Start the body at the first byte of the requested range.
                input.channel.position(ranged.first)
                logger.d("206 bytes ${ranged.first}-${ranged.last}/$totalBytes for $filename")
                // Content-Length is inclusive: range 100-199 gives 100 bytes. The stream is
                // capped at last, so the body matches the header.
                WebResourceResponse(
                    contentType,
                    null,
                    206,
                    "Partial Content",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to (ranged.last - ranged.first + 1).toString(),
                        "Content-Range" to "bytes ${ranged.first}-${ranged.last}/$totalBytes",
                        "Cache-Control" to "no-store",
                    ),
                    limited(input, ranged.last - ranged.first + 1),
                )
            }
        }
    }

    /**
     * Opens [file] for streaming; returns `null` if it cannot be opened.
     */
    @VisibleForTesting
    internal fun openStream(file: File): FileInputStream? {
        return try {
            FileInputStream(file)
        } catch (e: IOException) {
            logger.w("Media file unreadable after existence check: ${e.message}")
            null
        }
    }

    /**
     * Wraps [input] so that at most [limit] bytes can be read from it.
     */
    private fun limited(input: InputStream, limit: Long): InputStream =
        object : FilterInputStream(input) {
            private var remaining = limit

            override fun read(): Int {
                if (remaining <= 0) return -1
                val b = super.read()
                if (b >= 0) remaining--
                return b
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                val n = super.read(b, off, minOf(len.toLong(), remaining).toInt())
                if (n > 0) remaining -= n
                return n
            }

            override fun skip(n: Long): Long {
                val s = super.skip(minOf(n, remaining))
                if (s > 0) remaining -= s
                return s
            }

            override fun available(): Int =
                minOf(super.available().toLong(), remaining).toInt()

            override fun markSupported(): Boolean = false
        }

    /**
     * The 404 body is an empty stream, not null, so the WebView gets a completed response.
     */
    private fun notFound(): WebResourceResponse =
        WebResourceResponse(
            DEFAULT_MIME,
            null,
            404,
            "Not Found",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )

    companion object {
        private const val PATH_PREFIX = "/cloudx-vast/"
        const val DEFAULT_MIME = "application/octet-stream"

        private val logger = CXLogger.forComponent("VastMediaRequestHandler")
        // Lookup uses the lowercased extension, so "MP4" matches; anything unlisted is sent as
        // DEFAULT_MIME.
        val MIME_BY_EXTENSION: Map<String, String> = mapOf(
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "3gp" to "video/3gpp",
        )
    }
}
