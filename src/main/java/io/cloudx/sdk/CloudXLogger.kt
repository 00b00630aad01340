/*
 * A logger with one method per level, each taking a message and an optional throwable.
 */
package io.cloudx.sdk

/**
 * Logger with one method per [CloudXLogLevel]; obtained from the SDK for a component or an ad unit.
 */
public interface CloudXLogger {
    public fun v(message: String, throwable: Throwable? = null)
    public fun d(message: String, throwable: Throwable? = null)
    public fun i(message: String, throwable: Throwable? = null)
    public fun w(message: String, throwable: Throwable? = null)
    public fun e(message: String, throwable: Throwable? = null)
}
