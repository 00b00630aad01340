/*
 * Persists a one-shot force-test-mode flag in a private SharedPreferences file so it survives
 * until the next config fetch. `request` writes true, `consumeForFetch` reads the flag and then
 * clears it, and `peek` reads it without clearing. Failed writes are logged as warnings instead of
 * thrown. The companion shares one store per application context, and `instanceIfPresent` skips
 * creating one when no preferences file exists.
 */
package io.cloudx.sdk.internal.debugger

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File

/**
 * Holds a pending debugger-requested test mode flag for the next config fetch.
 */
internal class DebuggerTestModeStore(
    private val prefs: SharedPreferences,
) {

    private val logger = CXLogger.forComponent("DebuggerTestModeStore")

    fun peek(): Boolean? = read()

    /**
     * A missing key yields null and clears nothing; a stored value, even false, is returned and
     * then removed.
     */
    fun consumeForFetch(): Boolean? = peek()?.also {
        // A request applies to a single fetch only.
        clear()
    }

    fun request() {
        // `commit` writes synchronously and returns false on failure, so the flag is on disk
        // before `request` returns.
        if (!prefs.edit().putBoolean(KEY, true).commit()) {
            logger.w("Could not write $KEY")
        }
    }

    fun clear() {
        if (!prefs.edit().remove(KEY).commit()) {
            logger.w("Could not clear $KEY")
        }
    }

    private fun read(): Boolean? = try {
        // The `contains` check separates "absent" (null) from a stored value, so the `false`
        // default is never actually returned.
        prefs.takeIf { it.contains(KEY) }?.getBoolean(KEY, false)
    } catch (exception: Exception) {
        logger.w("Could not read $KEY", exception)
        null
    }

    companion object {
        private const val PREFS_NAME = "cloudx_debugger"
        private const val KEY = "force_test_mode"

        /**
         * Built from the application context, so the shared store never holds an Activity.
         */
        private val singleton = ContextSingleton {
            DebuggerTestModeStore(
                it.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
        }

        fun instance(context: Context): DebuggerTestModeStore = singleton.get(context)

        /**
         * Returns the store only if its preferences file already exists, without
         * creating a store otherwise.
         */
        internal fun instanceIfPresent(
            context: Context,
            instanceProvider: (Context) -> DebuggerTestModeStore = ::instance,
        ): DebuggerTestModeStore? {
            val applicationContext = context.applicationContext
            val prefsFile = File(
                applicationContext.applicationInfo.dataDir,
                "shared_prefs/$PREFS_NAME.xml"
            )
            // Checking the file on disk directly means no store is created when nothing was ever
            // written.
            return if (prefsFile.isFile) instanceProvider(applicationContext) else null
        }
    }
}
