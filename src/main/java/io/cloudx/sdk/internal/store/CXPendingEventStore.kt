package io.cloudx.sdk.internal.store

import io.cloudx.sdk.internal.CXLogger
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Generic file-backed pending event store with mutex protection.
 * Callers provide serialization (serialize) and deserialization (deserialize) functions.
 *
 * Each instance binds to a single file.
 * Uses newline-delimited lines — one event per line.
 *
 * Storage cap: once the store file reaches [maxFileSizeBytes], new appends
 * are dropped (logged as warning) until the file is drained by [readAllAndClear].
 * This prevents unlimited storage growth from buffered events.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T?,
    private val maxFileSizeBytes: Long = 5L * 1024 * 1024 // 5 MB
) {

    private val mutex = Mutex()
    private val logger = CXLogger.forComponent("CXPendingEventStore")

    suspend fun append(event: T): Unit = mutex.withLock {
        try {
            file.parentFile?.mkdirs()
            // The check counts the new line before writing, so the file never grows past the cap.
            val line = (serialize(event) + "\n").toByteArray()
            if (file.length() + line.size > maxFileSizeBytes) {
                logger.w("Pending store ${file.name} at capacity ($maxFileSizeBytes bytes), dropping event")
                return
            }
            file.appendBytes(line)
        } catch (e: Exception) {
            logger.e("Failed to append event to ${file.name}: ${e.message}")
        }
    }

    suspend fun readAllAndClear(): List<T> = mutex.withLock {
        if (!file.exists()) return emptyList()

        // Strictly greater: a file sitting exactly at the cap is still read; a larger one (append
        // never writes past the cap) is discarded whole.
        if (file.length() > maxFileSizeBytes) {
            logger.w("Pending store file ${file.name} exceeds $maxFileSizeBytes bytes (${file.length()}), clearing without retry")
            file.delete()
            return emptyList()
        }

        val lines = try {
            file.readLines()
        } catch (e: Exception) {
            logger.e("Failed to read ${file.name}: ${e.message}")
            return emptyList()
        }

        // Blank lines and lines that deserialize to null or throw are dropped individually, so one
        // corrupt line does not lose the rest.
        val events = lines
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                try {
                    deserialize(line)
                } catch (e: Exception) {
                    logger.w("Skipping corrupt line in ${file.name}: ${e.message}")
                    null
                }
            }

        // Deleting only after a full read means a failed delete returns nothing, so the same lines
        // are not handed out twice on the next drain.
        if (!file.delete()) {
            logger.e("Failed to delete ${file.name}, skipping to prevent duplicate delivery")
            return emptyList()
        }

        events
    }

}
