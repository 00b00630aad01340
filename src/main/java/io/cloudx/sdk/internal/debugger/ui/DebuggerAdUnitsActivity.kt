/*
 * Debugger screen that turns each of the snapshot's ad units into one tappable row and opens the
 * detail screen for the unit that was tapped, passing only its id.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Intent
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot

/**
 * Lists the session's configured ad units; a row opens [DebuggerAdUnitDetailActivity].
 */
internal class DebuggerAdUnitsActivity : DebuggerListActivity() {

    override fun screenTitle(snapshot: DebuggerSnapshot?): String = "Ad Units"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        // An empty list gets a single centered message and no section header.
        if (snapshot.adUnits.isEmpty()) {
            add(DebuggerRow.Centered("No ad units are configured for this app."))
            return@buildList
        }
        // The header shows the count; for example, three units give "AD UNITS (3)".
        add(section("AD UNITS (${snapshot.adUnits.size})"))
        snapshot.adUnits.forEach { adUnit ->
            add(
                DebuggerRow.Detail(
                    title = adUnit.name,
                    value = formatLabel(adUnit),
                    subtitle = adUnit.id,
                    onClick = { open(adUnit.id) },
                ),
            )
        }
    }

    /**
     * Only the ad unit id travels in the Intent extra. This screen passes no other ad unit data to
     * the detail screen.
     */
    private fun open(adUnitId: String) {
        startActivity(
            Intent(this, DebuggerAdUnitDetailActivity::class.java)
                .putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, adUnitId),
        )
    }
}
