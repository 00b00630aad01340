/*
 * Drives the mediation debugger activities under Robolectric and reads each screen's rows from its
 * ListView adapter. Most tests begin with initializeAndOpen. It resets the WebView shadow,
 * initializes with stub-app-key, asks CloudX to open the debugger and builds the activity from the
 * intent the application recorded. Rows fill in asynchronously, so awaitRows idles until a
 * condition holds and then asserts it, which makes a timeout fail with the rows printed.
 * Navigation follows row onClick callbacks and the intents they start, and start checks each
 * intent against the expected activity class.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerAdUnitDetailActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerAdUnitsActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.mediator.idleFinishingAdPages
import io.cloudx.sdk.internal.renderer.RendererAssets
import io.cloudx.sdk.internal.renderer.ShadowWebViewCompat
import io.cloudx.sdk.internal.renderer.ShadowWebViewFeature
import io.cloudx.sdk.testutil.StubServerTest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mediation debugger screens after init against the stand-in ad server. */
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class MediationDebuggerTest : StubServerTest() {

    /**
     * Reuses the page-finishing idle loop so a test ad loaded from the detail screen can render.
     */
    private fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) = idleFinishingAdPages(timeoutMs, done = done)

    /**
     * Takes the first child of the content frame as the ListView; rows are the adapter items that
     * come before its footers.
     */
    private fun Activity.rows(): List<DebuggerRow> {
        val list = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        // The footer (test-ad container) is not a row.
        return (0 until list.adapter.count - list.footerViewsCount).map { list.adapter.getItem(it) as DebuggerRow }
    }

    /**
     * Idles until condition holds, then reads the rows again and asserts, so a timeout fails with
     * the current rows in the message.
     */
    private fun Activity.awaitRows(condition: (List<DebuggerRow>) -> Boolean): List<DebuggerRow> {
        idleUntil { condition(rows()) }
        return rows().also { assertTrue("rows: $it", condition(it)) }
    }

    /**
     * Null when no detail row has exactly that title; callers chain ?.value, so a missing row
     * fails as a null mismatch.
     */
    private fun List<DebuggerRow>.detail(title: String): DebuggerRow.Detail? =
        filterIsInstance<DebuggerRow.Detail>().firstOrNull { it.title == title }

    /**
     * Checks that the intent targets the expected class before building it, since Robolectric
     * starts nothing itself.
     */
    private fun <T : Activity> start(intent: Intent, type: Class<T>): T {
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun initializeAndOpen(): DebuggerActivity {
        ShadowWebViewCompat.reset()
        RendererAssets.ensureLoadable(context)
        assertNull(initialize("stub-app-key").error)
        CloudX.showMediationDebugger(context)
        // The debugger is opened from the application context, so its start is recorded on the
        // application's shadow.
        val intent = shadowOf(context as android.app.Application).nextStartedActivity
        return start(intent, DebuggerActivity::class.java)
    }

    @Test
    fun mainScreenListsSdkStateAndAdUnits() {
        val main = initializeAndOpen()
        // The CLOUDX section shows that the SDK state rows are present.
        val rows = main.awaitRows { rows -> rows.any { it is DebuggerRow.Section && it.title == "CLOUDX" } }
        assertEquals("Initialized", rows.detail("Initialization Status")?.value)
        assertNotNull(rows.detail("SDK Version")?.value)
        assertEquals("Stub Account (stub-account-1)", rows.detail("Account")?.value)
        assertEquals(context.packageName, rows.detail("Package Name")?.value)
        // The count in the title is part of the match, so a changed number of configured units
        // also fails here.
        val adUnits = rows.detail("View Ad Units (6)")
        assertNotNull("rows: $rows", adUnits?.onClick)

        adUnits!!.onClick!!.invoke()
        // The click starts the list from the main activity, so its intent is on that activity's
        // shadow.
        val list = start(shadowOf(main).nextStartedActivity, DebuggerAdUnitsActivity::class.java)
        val unitRows = list.awaitRows { rows -> rows.any { it is DebuggerRow.Section } }
        val listed = unitRows.filterIsInstance<DebuggerRow.Detail>().map { it.subtitle }.toSet()
        // Each unit row's subtitle is its id; the set must equal the ids configured for the app
        // key.
        assertEquals(server.settings.app("stub-app-key")!!.adUnits.map { it.id }.toSet(), listed)
        assertEquals("Stub Interstitial", unitRows.filterIsInstance<DebuggerRow.Detail>().single { it.subtitle == "stub-interstitial" }.title)
    }

    @Test
    fun adUnitScreenOpensAndItsTestAdLoads() {
        initializeAndOpen()
        // Built without an intent: the list needs only the initialized SDK.
        val list = Robolectric.buildActivity(DebuggerAdUnitsActivity::class.java).setup().get()
        val row = list.awaitRows { rows -> rows.any { it is DebuggerRow.Section } }
            .filterIsInstance<DebuggerRow.Detail>().single { it.subtitle == "stub-interstitial" }
        row.onClick!!.invoke()
        val intent = shadowOf(list).nextStartedActivity
        // The unit id reaches the detail screen as an intent extra.
        assertEquals("stub-interstitial", intent.getStringExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID))
        val detail = start(intent, DebuggerAdUnitDetailActivity::class.java)

        // The Load row appears once the detail screen has the unit's config.
        val before = detail.awaitRows { it.detail("Load") != null }
        assertEquals("stub-interstitial", before.detail("ID")?.value)
        assertEquals("Stub Interstitial", detail.title)
        assertEquals("Not loaded", before.detail("Show")?.value)

        before.detail("Load")!!.onClick!!.invoke()
        // Waits for either outcome, so a failure is reported with its subtitle instead of as a
        // timeout.
        val after = detail.awaitRows { it.detail("Winning Bidder") != null || it.detail("Load Failed") != null }
        assertNull("load failed: ${after.detail("Load Failed")?.subtitle}", after.detail("Load Failed"))
        assertEquals(DebuggerRow.Status.Ok, after.detail("Winning Bidder")?.status)
        // The stub bids the unit's floor (2.0).
        assertEquals("2.0000", after.detail("Price (USD)")?.value)
        assertEquals("Ready", after.detail("Show")?.value)
    }

    @Test
    fun shareBuildsTheReportFromTheSnapshot() {
        val main = initializeAndOpen()
        main.awaitRows { rows -> rows.any { it is DebuggerRow.Section && it.title == "CLOUDX" } }

        // Menu item 1 starts a chooser that wraps a plain-text send of the report.
        shadowOf(main).clickMenuItem(1)
        // peekNextStartedActivity does not take the intent off the queue, so the next line still
        // gets it.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!

        val snapshot = AtomicReference<DebuggerSnapshot?>()
        // snapshot suspends, so it is awaited with runBlocking on a separate, joined thread rather
        // than on the thread that runs the main looper.
        Thread { snapshot.set(runBlocking { MediationDebugger.snapshot(context) }) }.apply { start(); join() }
        // A time of 0 is passed because the heading and time stamp lines are left out of the
        // comparison.
        val expected = DebuggerReportFormatter.format(snapshot.get()!!, 0L)
        // Same text apart from the "Generated:" time stamp.
        assertEquals(expected.lines().drop(2), report.lines().drop(2))
        assertTrue(report.startsWith("CloudX Mediation Debugger report\nGenerated: "))
        assertTrue(report, report.contains("AD UNITS (6)"))
        assertTrue(report, report.contains("Stub Interstitial (stub-interstitial)"))
        assertTrue(report, report.contains("Stub Account (stub-account-1)"))
    }

    @Test
    fun beforeInitTheMainScreenSaysSo() {
        // With no initialization, the screen has one centered message and nothing else.
        val main = Robolectric.buildActivity(DebuggerActivity::class.java).setup().get()
        val rows = main.awaitRows { rows -> rows.isNotEmpty() }
        assertEquals(listOf(DebuggerRow.Centered("CloudX SDK is not initialized.")), rows)
    }
}
