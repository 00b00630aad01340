/*
 * Exercises CXLogger's two outputs. Registered CXLogHandlers receive every entry whatever its
 * level, while logcat, captured by Robolectric's ShadowLog, gets only entries at or above
 * minLogLevel. The logger's settings are global, so tearDown removes the handler and sets
 * minLogLevel back to NONE for the next test.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CXLoggerTest {

    private val entries = mutableListOf<CXLogger.LogEntry>()
    private val handler = object : CXLogHandler {
        // Only this test's tag: the app start's warm-up may log from other threads meanwhile.
        override fun log(entry: CXLogger.LogEntry) {
            if (entry.tag == "Banner") entries += entry
        }
    }

    @After
    fun tearDown() {
        CXLogger.removeHandler(handler)
        CXLogger.minLogLevel = CloudXLogLevel.NONE
    }

    @Test
    fun logcatKeepsEntriesAtOrAboveMinLevelAndHandlersHearEachEntry() {
        CXLogger.minLogLevel = CloudXLogLevel.INFO
        CXLogger.addHandler(handler)
        val logger = CXLogger.forAdUnit("Banner", "unit-1")

        // DEBUG is below INFO, so this entry reaches the handler but not logcat.
        logger.d("below")
        logger.w("kept")

        assertEquals(listOf(CloudXLogLevel.DEBUG, CloudXLogLevel.WARN), entries.map { it.level })
        assertEquals("Banner", entries[1].tag)
        // forAdUnit prefixes each message with the unit id in brackets.
        assertEquals("[unit-1] kept", entries[1].message)
        val logcat = ShadowLog.getLogsForTag("Banner")
        assertEquals(listOf(Log.WARN), logcat.map { it.type })
        assertEquals("[unit-1] kept", logcat[0].msg)

        CXLogger.removeHandler(handler)
        logger.e("after removal")
        // Still 2: once removed, the handler does not hear the error.
        assertEquals(2, entries.size)
    }

    @Test
    fun noneKeepsLogcatSilent() {
        // Relies on minLogLevel being NONE, as tearDown leaves it, so even an error stays out of
        // logcat.
        CXLogger.e("Tag", "error")
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty())
    }
}
