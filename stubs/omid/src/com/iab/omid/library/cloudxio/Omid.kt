// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio

import android.content.Context

object Omid {
    @Volatile private var active = false

    @JvmStatic
    fun activate(context: Context): Boolean {
        active = true
        return true
    }

    @JvmStatic
    fun isActive(): Boolean = active

    /**
     * A fixed string here, whereas the real OM SDK reports the version of its own build.
     */
    @JvmStatic
    fun getVersion(): String = "1.5.0-stand-in"
}
