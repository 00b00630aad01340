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
        override fun log(entry: CXLogger.LogEntry) {
            entries += entry
        }
    }

    @After
    fun tearDown() {
        CXLogger.removeHandler(handler)
        CXLogger.minLogLevel = CloudXLogLevel.NONE
    }

    @Test
    fun entriesAtOrAboveMinLevelReachHandlersAndLogcat() {
        CXLogger.minLogLevel = CloudXLogLevel.INFO
        CXLogger.addHandler(handler)
        val logger = CXLogger.forAdUnit("Banner", "unit-1")

        logger.d("dropped")
        logger.w("kept")

        assertEquals(1, entries.size)
        assertEquals(CloudXLogLevel.WARN, entries[0].level)
        assertEquals("Banner", entries[0].tag)
        assertEquals("[unit-1] kept", entries[0].message)
        val logcat = ShadowLog.getLogsForTag("Banner")
        assertEquals(listOf(Log.WARN), logcat.map { it.type })

        CXLogger.removeHandler(handler)
        logger.e("after removal")
        assertEquals(1, entries.size)
    }

    @Test
    fun noneSilencesEverything() {
        CXLogger.addHandler(handler)
        CXLogger.e("Tag", "error")
        assertTrue(entries.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty())
    }
}
