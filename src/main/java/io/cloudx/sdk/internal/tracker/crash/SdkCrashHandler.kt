/*
 * Passes each uncaught exception to the report callback first, then forwards it to the previously
 * installed handler, if there was one.
 */
package io.cloudx.sdk.internal.tracker.crash

internal class SdkCrashHandler(
    private val originalHandler: Thread.UncaughtExceptionHandler?,
    private val reportCrash: (thread: Thread, throwable: Throwable) -> Unit
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        reportCrash(thread, throwable)
        originalHandler?.uncaughtException(thread, throwable)
    }
}
