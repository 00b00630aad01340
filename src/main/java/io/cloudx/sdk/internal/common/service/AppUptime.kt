/*
 * Reports how long the process has run on two clocks. On API 24 and up it reads the process start
 * time from the platform.
 */
package io.cloudx.sdk.internal.common.service

import android.os.Build
import android.os.Process
import android.os.SystemClock
import io.cloudx.sdk.internal.CXProcessStart

/**
 * Time since the app process started: [millis] without deep sleep (uptime clock), [wallMillis]
 * including it (elapsed-realtime clock). Below API 24 the SDK's own start mark stands in.
 */
internal object AppUptime {

    fun millis(): Long {
        val now = SystemClock.uptimeMillis()
        val start = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Process.getStartUptimeMillis()
        } else {
            // With no recorded start mark, the start equals now, so the result is 0.
            CXProcessStart.uptimeMillis ?: now
        }
        return (now - start).coerceAtLeast(0L)
    }

    fun wallMillis(): Long {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()).coerceAtLeast(0L)
        }
        // Deep sleep since the start mark is unknown there; the uptime figure is the best bound.
        return millis()
    }
}
