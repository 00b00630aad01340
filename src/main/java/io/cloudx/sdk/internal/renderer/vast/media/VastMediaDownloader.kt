package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import io.cloudx.sdk.internal.renderer.vast.vastFailure
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads one [VastMediaFile] to its cache file: HTTPS/MIME allow-list,
 * cap-aware streaming, cache-lifecycle policing, then atomic rename into the
 * cache.
 */
internal class VastMediaDownloader(
    private val cache: VastMediaCache,
    httpClient: OkHttpClient,
    downloadTimeout: Duration = DOWNLOAD_TIMEOUT,
    private val maxMediaBytes: Long = MAX_MEDIA_FILE_BYTES,
) {

    /**
     * A copy of the shared client, so the timeout and redirect settings do not change callers that
     * share that client.
     */
    private val httpClient: OkHttpClient = httpClient.newBuilder()
        .callTimeout(downloadTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        // Don't follow redirects that switch between HTTPS and HTTP.
        .followSslRedirects(false)
        .build()

    suspend fun download(mediaFile: VastMediaFile): CXResult<File> {
        // MIME allow-list before fileFor()'s mkdirs, so rejected media has no side effects.
        val extension = EXTENSION_BY_MIME[mediaFile.mimeType]
            ?: return vastFailure(
                403,
                "Unsupported media MIME type: ${mediaFile.mimeType}",
            )

        // Checked on the raw string before parsing, since toHttpUrlOrNull also accepts http URLs.
        if (!mediaFile.url.startsWith("https://", ignoreCase = true)) {
            return vastFailure(
                403,
                "Media URL must be HTTPS: ${mediaFile.url}",
            )
        }

        val url = mediaFile.url.toHttpUrlOrNull()
            ?: return vastFailure(
                403,
                "Invalid media URL: ${mediaFile.url}",
            )

        return withIOContext {
            // The key is the hash of the raw URL string, so URLs that differ only in text map to
            // different files.
            val target = cache.fileFor(mediaFile.url, extension)
            // Zero-length files are treated as a miss and downloaded again; a successful download
            // never places an empty file at the target.
            if (target.exists() && target.length() > 0) {
                logger.d("Media cache hit: ${target.name}")
                cache.touch(target)
                return@withIOContext target.toSuccess()
            }

            try {
                fetchToFile(url, target)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the IOException branches so coroutine
                // cancellation is not turned into a download failure.
                throw e
            } catch (e: InterruptedIOException) {
                // Call timeouts surface as InterruptedIOException, a subtype of IOException, so
                // this catch must come first.
                vastFailure(402, "Media download timed out: ${mediaFile.url}", e)
            } catch (e: IOException) {
                vastFailure(401, "Media download failed: ${e.message}", e)
            }
        }
    }

    /**
     * Streams [url]'s response body into [target] behind the size cap, the cache-lifecycle
     * policy (reserve capacity, stage to a `.part`, cleanup-on-failure), and an atomic
     * rename. No retry.
     */
    private fun fetchToFile(url: HttpUrl, target: File): CXResult<File> {
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) {
                return vastFailure(
                    401,
                    "Media download returned HTTP ${response.code}.",
                )
            }
            val body = response.body
                ?: return vastFailure(401, "Media download returned an empty body.")

            // Advisory only: contentLength() is -1 when unknown, so the capped copy below is
            // the authoritative size enforcement.
            val declaredLength = body.contentLength()
            if (declaredLength > maxMediaBytes) {
                return vastFailure(
                    403,
                    "Media file declares $declaredLength bytes, exceeding the $maxMediaBytes cap.",
                )
            }

            // Reserves room for the full per-file cap rather than the declared length, because the
            // body may be larger than declared or have no declared length.
            if (!cache.ensureCapacity(maxMediaBytes)) {
                return vastFailure(
                    403,
                    "Media cache cannot make room for the download.",
                )
            }

            // Stage the download: never write into the target path, or an interrupted copy
            // would leave a corrupt file that .exists() later accepts as a cache hit.
            val part = cache.partFileFor(target)
            // Set only after the rename, so every early return and exception path deletes the
            // staged file in finally.
            var completed = false
            try {
                val withinCap = copyCappedTo(body.byteStream(), part)
                if (!withinCap) {
                    return vastFailure(
                        403,
                        "Media file exceeds the $maxMediaBytes byte cap.",
                    )
                }
                // Rejects an empty body so it can never become a cache hit, because cache hits
                // require a length above zero.
                if (part.length() == 0L) {
                    return vastFailure(401, "Media download returned 0 bytes.")
                }
                if (!part.renameTo(target)) {
                    // The target may already exist (e.g. written by a concurrent download of the
                    // same URL): drop it unless leased and retry the rename once.
                    cache.delete(target)
                    if (!part.renameTo(target)) {
                        return vastFailure(401, "Could not move completed download into place.")
                    }
                }
                completed = true
                logger.d("Media downloaded: ${target.name} (${target.length()} bytes)")
                return target.toSuccess()
            } finally {
                // Remove the staged file unless it was moved into place.
                if (!completed) cache.delete(part)
            }
        }
    }

    /**
     * Copies [input] to [part] enforcing [maxMediaBytes] while writing, so the number of bytes
     * accepted from the transport stays capped even when `Content-Length` is absent or false.
     * Returns false when the source is larger than the cap.
     */
    private fun copyCappedTo(input: InputStream, part: File): Boolean {
        part.outputStream().use { output ->
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read == -1) return true
                total += read
                // Checked before the write, so at most maxMediaBytes bytes reach the disk. The
                // rest of the body is never read.
                if (total > maxMediaBytes) return false
                output.write(buffer, 0, read)
            }
        }
    }

    companion object {
        private val logger = CXLogger.forComponent("VastMediaDownloader")

        val DOWNLOAD_TIMEOUT: Duration = 30.seconds

        /** Per-file download cap (50 MB). Declared Content-Length is advisory; bytes-read is enforced. */
        const val MAX_MEDIA_FILE_BYTES: Long = 50L * 1024 * 1024

        private const val COPY_BUFFER_BYTES = 64 * 1024

        /** Allowed VAST media MIME types and their cache extensions. */
        val EXTENSION_BY_MIME: Map<String, String> = mapOf(
            "video/mp4" to "mp4",
            "video/webm" to "webm",
            "video/3gpp" to "3gp",
        )
    }
}
