/*
 * Records the uptime of the first touch call in the process; later calls leave it unchanged, and
 * any thread can read it.
 */
package io.cloudx.sdk.internal

import android.os.SystemClock

/**
 * Marks the moment the app process started the SDK's warm-up.
 */
internal object CXProcessStart {
    @Volatile
    var uptimeMillis: Long? = null
        private set

    /** Records the first call only. */
    fun touch() {
        if (uptimeMillis == null) uptimeMillis = SystemClock.uptimeMillis()
    }
}
