/*
 * Wraps the system clocks in open methods so that a subclass can supply other readings.
 */
package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/**
 * The clocks the SDK reads: wall time, and the two monotonic clocks of [SystemClock].
 */
internal open class TimeProviderService {
    open fun currentTime(): Long = System.currentTimeMillis()

    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
