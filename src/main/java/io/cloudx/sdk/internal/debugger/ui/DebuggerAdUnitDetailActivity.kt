/*
 * Shows one ad unit, picked by the ad unit ID in the launching intent, as a list of rows rebuilt
 * from each debugger snapshot: an optional test-ad block, then the unit's info, timeouts and
 * feature flags. The test-ad block reads all its state from a single DebuggerTestAdController. The
 * controller's status flow is collected only between onStart and onStop, and each emission
 * re-renders the list. On every snapshot the current driver and the matching ad unit go to
 * replaceTestAdDriver, and its result becomes the driver that the rows and buttons use until
 * onDestroy destroys it.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Detail screen for a single ad unit: an in-app test ad block, followed by the
 * unit's info, timeouts, and features. The ad unit is picked by [EXTRA_AD_UNIT_ID].
 */
internal class DebuggerAdUnitDetailActivity : DebuggerListActivity() {

    /**
     * Read from the intent on every access; if the extra is missing this is null and no ad unit ID
     * matches it.
     */
    private val adUnitId: String? get() = intent.getStringExtra(EXTRA_AD_UNIT_ID)

    /**
     * Falls back to "Ad Unit" when there is no snapshot yet or the unit is not in it.
     */
    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.adUnits?.firstOrNull { it.id == adUnitId }?.name ?: "Ad Unit"

    /**
     * Created once per activity, so phase, result and events outlive onStop/onStart cycles;
     * uptimeMillis is a monotonic clock, unaffected by wall-clock changes.
     */
    private val controller = DebuggerTestAdController(
        uptimeMillis = { SystemClock.uptimeMillis() },
    )

    private var driver: DebuggerTestAdDriver? = null
    private var statusJob: Job? = null

    override fun onStart() {
        super.onStart()
        // testAdRows reads status.value directly, so this collector is what makes each status
        // change reach the screen.
        statusJob = lifecycleScope.launch {
            controller.status.collect { rerender() }
        }
    }

    override fun onStop() {
        // Stops re-rendering while stopped; clearing the field leaves onStart to launch exactly
        // one fresh collector.
        statusJob?.cancel()
        statusJob = null
        super.onStop()
    }

    override fun onSnapshot(snapshot: DebuggerSnapshot) {
        val adUnit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
        // Called even when the unit has left the session, in which case the ad unit passed in is
        // null.
        driver = replaceTestAdDriver(driver, adUnit) {
            DebuggerTestAdDriver(this, it, footer, controller)
        }
    }

    override fun onDestroy() {
        // The driver is released here, not in onStop, so a loaded test ad survives the activity
        // being stopped.
        driver?.destroy()
        driver = null
        super.onDestroy()
    }

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        // A unit missing from the snapshot replaces the whole screen with one centered message,
        // test-ad block included.
        val adUnit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
            ?: return listOf(
                DebuggerRow.Centered("Ad unit $adUnitId is no longer part of this session."),
            )

        return buildList {
            addAll(testAdRows())
            add(section("INFO"))
            add(detail("ID", adUnit.id))
            add(detail("Name", adUnit.name))
            add(detail("Ad Format", formatLabel(adUnit)))

            add(section("TIMEOUTS"))
            add(detail("Bid Response Timeout", "${adUnit.bidResponseTimeoutMillis} ms"))
            add(detail("Adapter Load Timeout", "${adUnit.adapterLoadTimeoutMillis} ms"))
            add(detail("Bid Request Max Retries", adUnit.bidRequestMaxRetries.toString()))
            // Only listed when the unit reports a value.
            adUnit.showConfirmationTimeoutMillisOrNull()?.let {
                add(detail("Show Confirmation Timeout", "$it ms"))
            }

            // Refresh settings exist only on banner-style AdView units.
            if (adUnit is Config.AdUnit.AdView) {
                add(detail("Refresh Rate", "${adUnit.refreshRateMillis} ms"))
                add(detail("Auto Refresh Disabled", adUnit.autoRefreshDisabled.yesNo()))
            }

            add(section("FEATURES"))
            // Features may be absent for this unit; every feature row is still added, with null
            // inputs.
            val features = snapshot.adUnitFeatures[adUnit.id]
            add(detail("Arbiter Enabled", features?.arbiterEnabled.yesNo()))
            // The post-bid row is skipped entirely when the builder returns null.
            buildPostBidEnabledRow(features?.postBidEnabled)?.let(::add)
            add(detail("Ad Cache Enabled", features?.adCacheEnabled.yesNo()))
            add(detail("Preload Enabled", features?.preloadEnabled.yesNo()))
            add(
                detail(
                    "Cache TTL",
                    features?.cacheTtlMs?.let { "$it ms" } ?: "Format default",
                ),
            )
            add(detail("Max Concurrent Loads", features?.maxConcurrentLoads?.toString()))
        }
    }

    /**
     * The in-app test-ad block: Load / Show buttons, the loaded-bid result, and the
     * captured ad events. Phase, result, and event log all live in the
     * [DebuggerTestAdController], so this method is stateless.
     */
    private fun testAdRows(): List<DebuggerRow> = buildList {
        // Without a driver the test-ad block is omitted, not shown empty.
        val driver = this@DebuggerAdUnitDetailActivity.driver ?: return@buildList
        val status = controller.status.value

        add(section("TEST AD"))

        // Loaded with awaitsShow false (the ad already shown or consumed) reads "Tap to load
        // again"; Idle reads the same once any result exists.
        val loadValue = when (status.phase) {
            DebuggerTestAdController.Phase.Loading -> "Loading"
            DebuggerTestAdController.Phase.Loaded ->
                if (status.awaitsShow) "Loaded" else "Tap to load again"
            DebuggerTestAdController.Phase.Showing -> "Showing"
            DebuggerTestAdController.Phase.Idle ->
                if (status.result == null) "Tap to load" else "Tap to load again"
        }
        add(
            DebuggerRow.Detail(
                title = "Load",
                value = loadValue,
                subtitle = when {
                    // Checked first, so a non-renderable unit gets this text even when it is also
                    // showable.
                    !driver.isRenderable -> "Loads as the app would. Native ads need a publisher layout, so the fill is reported but not rendered."
                    driver.isShowable -> "Loads as the app would; Show puts the ad over this screen."
                    else -> "Loads as the app would; the ad renders below the list."
                },
                onClick = if (status.canLoad) ({ driver.load() }) else null,
            ),
        )
        // Only showable drivers get a Show row.
        if (driver.isShowable) {
            val showValue = when (status.phase) {
                DebuggerTestAdController.Phase.Loaded -> "Ready"
                DebuggerTestAdController.Phase.Showing -> "Showing"
                else -> "Not loaded"
            }
            add(
                DebuggerRow.Detail(
                    title = "Show",
                    value = showValue,
                    onClick = if (status.canShow) ({ driver.show(this@DebuggerAdUnitDetailActivity) }) else null,
                ),
            )
        }
        when (val result = status.result) {
            is DebuggerTestAdController.LoadResult.Filled -> {
                add(detail("Winning Bidder", result.networkName, DebuggerRow.Status.Ok))
                // Locale.US keeps a dot as the decimal separator on any device; 1.5 becomes
                // "1.5000".
                add(detail("Price (USD)", "%.4f".format(Locale.US, result.revenue)))
                add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
                add(detail("Network Placement", result.networkPlacement))
            }
            is DebuggerTestAdController.LoadResult.Failed -> {
                add(
                    DebuggerRow.Detail(
                        title = "Load Failed",
                        subtitle = result.error.formattedMessage,
                        subtitleTone = DebuggerRow.Tone.Error,
                        status = DebuggerRow.Status.Error,
                    ),
                )
                add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
            }
            // No load attempted yet, so no result rows.
            null -> Unit
        }
        // Events are listed in the order the controller stores them, with no sorting here.
        if (status.events.isNotEmpty()) {
            add(section("EVENTS (NEWEST FIRST)"))
            status.events.forEach { add(DebuggerRow.Detail(it)) }
        }
    }

    companion object {
        /**
         * Launchers must put the ad unit's ID under this key.
         */
        const val EXTRA_AD_UNIT_ID = "io.cloudx.sdk.debugger.AD_UNIT_ID"
    }
}
