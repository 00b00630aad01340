package io.cloudx.sdk.internal.renderer.vast.media

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

/**
 * Owns the VAST media file cache directory: identity keys, eviction, and orphan sweeping.
 *
 * Production passes `Context.cacheDir/cloudx_vast` via [forContext].
 */
internal class VastMediaCache(
    private val cacheRoot: File,
    private val maxDirectoryBytes: Long = MAX_CACHE_DIR_BYTES,
) {

    fun fileFor(mediaUrl: String, extension: String): File {
        cacheRoot.mkdirs()
        val hash = mediaUrl.sha256()
        return File(cacheRoot, "$hash.$extension")
    }

    /**
     * A fresh in-flight download file in the same directory. Downloads write here and
     * rename to the final cache file only on success, so a partial download is never
     * left under the final name.
     */
    fun partFileFor(finalFile: File): File =
        File(finalFile.parentFile, "${finalFile.name}.${partCounter.incrementAndGet()}$PART_SUFFIX")

    /** Records use on a cache HIT — LRU eviction by mtime needs hits refreshed, not just writes. */
    fun touch(file: File, nowEpochMs: Long = System.currentTimeMillis()) {
        file.setLastModified(nowEpochMs)
    }

    /**
     * Takes a retention lease for [file], preventing eviction while a reader is still reading it.
     * Returns null when the file has already disappeared before the lease could be taken.
     */
    fun acquire(file: File): VastMediaLease? {
        val key = file.absolutePath
        while (true) {
            val state = leaseStateFor(file)
            synchronized(state.lock) {
                // A state found here may have been removed from the map by a concurrent release or
                // delete after the lookup; re-check under its lock and retry with a fresh state,
                // so the count is never raised on an object no other caller will see.
                if (leaseStates[key] !== state) return@synchronized false
                // Checked under the lock, so a file deleted before the lease is taken yields null
                // instead of a lease on a missing file.
                if (!file.exists()) return null
                state.references++
                return VastMediaLease(file) { release(file) }
            }
        }
    }

    private fun release(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            when {
                // Releasing the last lease keeps the file as a cache entry for later loads of the
                // same media; eviction and the orphan sweep remove it once it is unleased.
                state.references > 1 -> state.references--
                state.references == 0 -> Unit
                else -> {
                    state.references = 0
                    evictLeaseStateIfDead(file, state)
                }
            }
        }
    }

    /** Deletes [file] unless a retention lease is active. */
    fun delete(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references <= 0) {
                file.deleteFile()
                evictLeaseStateIfDead(file, state)
            }
        }
    }

    private fun File.deleteFile() {
        // Falls back to deleteOnExit only when the file still exists, for example when another
        // process holds it open.
        if (!delete() && exists()) deleteOnExit()
    }

    /**
     * Evicts oldest-by-mtime files until [expectedBytes] fits in [maxDirectoryBytes].
     * Returns true if there is now room; false if the file is too large to cache or
     * not enough space could be freed.
     * Actively-leased files are skipped.
     */
    fun ensureCapacity(expectedBytes: Long): Boolean {
        if (expectedBytes > maxDirectoryBytes) return false

        // Oldest mtime first, so files refreshed by touch() on a hit are evicted last. A missing
        // or unreadable directory counts as having room.
        val files = cacheRoot.listFiles()?.sortedBy { it.lastModified() } ?: return true
        var currentSize = files.sumOf { it.length() }
        for (file in files) {
            // Example: 180 MB used and 50 MB expected against a 200 MB cap exceeds it by 30 MB, so
            // the oldest unleased files are deleted until at least 30 MB is freed.
            if (currentSize + expectedBytes <= maxDirectoryBytes) break
            // Leased or undeletable files free 0 bytes, so the loop may run out of files while
            // still over the cap.
            currentSize -= deleteIfUnretained(file)
        }
        return currentSize + expectedBytes <= maxDirectoryBytes
    }

    /**
     * Deletes .part files older than [PART_ORPHAN_TTL] (interrupted downloads) and final files
     * older than [ORPHAN_TTL] to reclaim orphaned or unused cache entries.
     */
    fun sweepOrphans(nowEpochMs: Long = System.currentTimeMillis()) {
        try {
            val files = cacheRoot.listFiles() ?: return
            for (file in files) {
                val isPart = file.name.endsWith(PART_SUFFIX)
                val age = nowEpochMs - file.lastModified()
                val shouldDelete = if (isPart) {
                    age > PART_ORPHAN_TTL.inWholeMilliseconds
                } else {
                    age > ORPHAN_TTL.inWholeMilliseconds
                }
                if (shouldDelete) {
                    deleteIfUnretained(file)
                }
            }
        } catch (_: SecurityException) {
            // Best-effort sweep.
        }
    }

    private fun deleteIfUnretained(file: File): Long {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references > 0) return 0L
            val size = file.length()
            val deleted = file.delete()
            evictLeaseStateIfDead(file, state)
            return if (deleted) size else 0L
        }
    }

    private fun evictLeaseStateIfDead(file: File, state: LeaseState) {
        if (state.references == 0 && !file.exists()) {
            // Two-argument remove drops the entry only if it still maps to this state, so a state
            // another thread has just created is never discarded.
            leaseStates.remove(file.absolutePath, state)
        }
    }

    private fun leaseStateFor(file: File): LeaseState {
        val key = file.absolutePath
        leaseStates[key]?.let { return it }
        val created = LeaseState()
        // putIfAbsent makes concurrent callers for the same path share one LeaseState and lock.
        return leaseStates.putIfAbsent(key, created) ?: created
    }

    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private class LeaseState {
        val lock = Any()
        var references = 0
    }

    companion object {
        internal const val CACHE_DIR_NAME = "cloudx_vast"

        /** Suffix of in-flight download files (`<name>.<counter>.part`). */
        internal const val PART_SUFFIX = ".part"

        internal const val MAX_CACHE_DIR_BYTES = 200L * 1024 * 1024 // 200 MB
        private val partCounter = AtomicLong(0)
        /**
         * Companion scope makes lease counts shared by every cache instance in the process, keyed
         * by absolute path.
         */
        private val leaseStates = ConcurrentHashMap<String, LeaseState>()

        /** A .part file older than this is from an interrupted download. */
        val PART_ORPHAN_TTL: Duration = 60.seconds

        /** A final-named file older than this is an orphan no ad has touched. */
        val ORPHAN_TTL: Duration = 6.hours

        fun forContext(context: Context): VastMediaCache =
            VastMediaCache(File(context.cacheDir, CACHE_DIR_NAME))
    }
}
