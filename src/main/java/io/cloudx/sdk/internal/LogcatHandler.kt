package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * Logger handler that writes to logcat via [android.util.Log].
 *
 * Entries with a priority below [minLevel] are dropped.
 */
internal object LogcatHandler : CXLogHandler {

    /**
     * Volatile so a level set on one thread is seen by logging threads without locking.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.NONE

    override fun log(entry: CXLogger.LogEntry) {
        // With the default NONE, every entry below NONE's priority is dropped.
        if (entry.level.priority < minLevel.priority) return
        // Pass throwable as third arg so Android logcat shows the full stack trace
        // under the message line.
        when (entry.level) {
            CloudXLogLevel.VERBOSE -> Log.v(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.DEBUG -> Log.d(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.INFO -> Log.i(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.WARN -> Log.w(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.ERROR -> Log.e(entry.tag, entry.message, entry.throwable)
            // NONE marks the off switch, so an entry carrying it is never written.
            CloudXLogLevel.NONE -> {} // Never logged
        }
    }
}
