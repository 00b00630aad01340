/*
 * Fans each log call out as one timestamped entry to every registered handler, starting with the
 * Logcat handler. No level filtering happens here: each handler drops what it does not want.
 * Setting minLogLevel also pushes the value into the Logcat handler. forComponent and forAdUnit
 * wrap a component name, and optionally an ad unit id, into a CloudXLogger.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log dispatcher: every entry goes to every handler, Logcat first; each handler applies
 * its own minimum level (Logcat follows [minLogLevel], remote logs the server's).
 */
internal object CXLogger {

    data class LogEntry(
        val level: CloudXLogLevel,
        val tag: String,
        val message: String,
        val throwable: Throwable? = null,
        val timestamp: Long = System.currentTimeMillis(),
    )

    /**
     * Copy-on-write, so handlers can be added or removed while another thread iterates in log.
     * Logcat is present from the start, so entries are never dropped for lack of a handler.
     */
    private val handlers = CopyOnWriteArrayList<CXLogHandler>(listOf(LogcatHandler))

    /**
     * The app's log level: Logcat drops entries below it.
     */
    @Volatile
    var minLogLevel: CloudXLogLevel = CloudXLogLevel.NONE
        set(value) {
            field = value
            // The Logcat handler filters on its own field, so the new level takes effect only
            // because it is mirrored here.
            LogcatHandler.minLevel = value
        }

    fun forComponent(component: String): CloudXLogger = ScopedLogger(component)

    fun forAdUnit(component: String, adUnitId: String?): CloudXLogger =
        ScopedLogger(component, adUnitId)

    fun addHandler(handler: CXLogHandler) {
        // addIfAbsent makes adding the same handler twice a no-op, so onAdded runs once per real
        // add. remove likewise calls onRemoved only when the handler was present.
        if (handlers.addIfAbsent(handler)) handler.onAdded()
    }

    fun removeHandler(handler: CXLogHandler) {
        if (handlers.remove(handler)) handler.onRemoved()
    }

    fun v(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.VERBOSE, tag, message, throwable)

    fun d(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.DEBUG, tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.INFO, tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.ERROR, tag, message, throwable)

    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        // The timestamp is taken once here, so every handler gets the same entry with the same
        // time.
        val entry = LogEntry(level, tag, message, throwable)
        handlers.forEach { it.log(entry) }
    }
}
