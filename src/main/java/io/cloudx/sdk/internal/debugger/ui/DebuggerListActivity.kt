/*
 * Shared frame for the debugger screens. onCreate builds a ListView with a footer that cannot be
 * selected, then collects MediationDebugger.changes while the lifecycle scope lives. On each
 * change it reads a fresh snapshot, stores it, lets the subclass react through onSnapshot, and
 * calls rerender, which asks the subclass for its title and rows. Subclasses supply rows and may
 * override the title, the up button and the snapshot hook. They use the protected helpers to build
 * uniform rows and to swap test-ad drivers.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.formatLabel
import io.cloudx.sdk.internal.debugger.versionLabel
import kotlinx.coroutines.launch

/**
 * Base of the debugger screens: a list of [DebuggerRow]s built from the latest
 * [DebuggerSnapshot], rebuilt whenever [MediationDebugger.changes] reports a change, with a
 * [footer] below the list for inline test ads.
 */
internal abstract class DebuggerListActivity : ComponentActivity() {

    /**
     * Tagged with the concrete subclass's simple name, so each screen logs under its own
     * component.
     */
    protected val logger: CloudXLogger = CXLogger.forComponent(javaClass.simpleName)

    /**
     * Assigned in onCreate, so rerender must not run before onCreate has set it.
     */
    private lateinit var adapter: DebuggerListAdapter

    /** Holds inline test ads below the list. */
    protected lateinit var footer: ViewGroup
        private set

    /**
     * The last snapshot read. It is null before the first change arrives, or when
     * MediationDebugger.snapshot returns none.
     */
    private var snapshot: DebuggerSnapshot? = null

    /** Title shown in the action bar; [snapshot] is null until the first one arrives. */
    open fun screenTitle(snapshot: DebuggerSnapshot?): String = "CloudX Mediation Debugger"

    /** Whether the action bar shows an up button that closes this screen. */
    open val showsUpButton: Boolean = true

    /**
     * Called only with a non-null snapshot; rerender handles the not-initialized case itself.
     */
    abstract fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow>

    /** Called with each new snapshot before the rows are rebuilt. */
    open fun onSnapshot(snapshot: DebuggerSnapshot) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = DebuggerListAdapter(this)
        footer = FrameLayout(this)
        val list = ListView(this).apply {
            setBackgroundColor(getColor(R.color.cloudx_debugger_background))
            // Added with isSelectable false, so the footer takes no item clicks and its position
            // never reaches the click handler.
            addFooterView(footer, null, false)
            adapter = this@DebuggerListActivity.adapter
            // The list has no header views, so a position maps straight to an adapter item. Only
            // Detail rows that have an onClick react; any other row type is ignored.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                (this@DebuggerListActivity.adapter.getItem(position) as? DebuggerRow.Detail)?.onClick?.invoke()
            }
        }
        setContentView(list)
        // The title starts from a null snapshot until the first change is collected.
        title = screenTitle(null)
        actionBar?.setDisplayHomeAsUpEnabled(showsUpButton)

        // Collection runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            MediationDebugger.changes(this@DebuggerListActivity).collect {
                // The emitted value itself is ignored; each emission only triggers a fresh
                // snapshot read.
                val next = MediationDebugger.snapshot(this@DebuggerListActivity)
                snapshot = next
                // onSnapshot runs before rerender, so a subclass can update state that its rows
                // then read.
                next?.let { onSnapshot(it) }
                rerender()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is handled here only when the up button is shown; otherwise the superclass decides.
        if (item.itemId == android.R.id.home && showsUpButton) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Rebuilds the rows from the last snapshot. */
    fun rerender() {
        val current = snapshot
        title = screenTitle(current)
        // A null snapshot shows one centered not-initialized row instead of calling rows.
        adapter.submit(current?.let { rows(it) } ?: listOf(DebuggerRow.Centered("CloudX SDK is not initialized.")))
    }

    protected fun section(title: String): DebuggerRow = DebuggerRow.Section(title)

    protected fun detail(
        title: String,
        value: String? = null,
        status: DebuggerRow.Status? = null,
        onTap: (() -> Unit)? = null,
    ): DebuggerRow.Detail = DebuggerRow.Detail(title = title, value = value, status = status, onClick = onTap)

    protected fun yesNo(value: Boolean?): String? = value.yesNo()

    /**
     * The JvmName stops this extension from clashing on the JVM with yesNo(Boolean?) above. Both
     * would otherwise compile to the same single-Boolean signature.
     */
    @JvmName("yesNoOf")
    protected fun Boolean?.yesNo(): String? = when (this) {
        true -> "Yes"
        false -> "No"
        null -> null
    }

    protected fun versionLabel(info: AppInfo): String? = info.versionLabel()

    protected fun formatLabel(adUnit: Config.AdUnit): String = adUnit.formatLabel()

    /** The post-bid row, or null when the ad unit has no such setting. */
    protected fun buildPostBidEnabledRow(enabled: Boolean?): DebuggerRow.Detail? =
        enabled?.let { detail("Post Bid Enabled", it.yesNo()) }

    /**
     * Only the interstitial, rewarded and app-open kinds carry a show-confirmation timeout; every
     * other kind gives null.
     */
    protected fun Config.AdUnit.showConfirmationTimeoutMillisOrNull(): Int? = when (this) {
        is Config.AdUnit.Interstitial -> showConfirmationTimeoutMillis
        is Config.AdUnit.Rewarded -> showConfirmationTimeoutMillis
        is Config.AdUnit.AppOpen -> showConfirmationTimeoutMillis
        else -> null
    }

    /**
     * Keeps [old] while it drives the same [adUnit]; otherwise destroys it and builds a new one
     * with [factory] (none when the ad unit is gone).
     */
    protected fun replaceTestAdDriver(
        old: DebuggerTestAdDriver?,
        adUnit: Config.AdUnit?,
        factory: (Config.AdUnit) -> DebuggerTestAdDriver,
    ): DebuggerTestAdDriver? {
        // The old driver is reused only when old.adUnit == adUnit. Any inequality, such as a
        // changed config, means the driver is destroyed and rebuilt.
        if (old != null && adUnit != null && old.adUnit == adUnit) return old
        // The old driver is destroyed before its replacement is built. It is also destroyed when
        // adUnit is null, and in that case no new driver is made.
        old?.destroy()
        return adUnit?.let(factory)
    }
}
