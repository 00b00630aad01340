package io.cloudx.sdk.internal.debugger.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.debugger.DebuggerReportFormatter
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.consentSignals
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import kotlinx.coroutines.launch

/**
 * The launcher screen: a flat list of grouped sections.
 *
 * Section order:
 *  App Info > CloudX > Privacy > Ads > Incomplete SDK Integrations > Completed SDK Integrations >
 *  Missing SDK Integrations > Non-configured SDK Integrations.
 *
 * Privacy rows are delegated to [buildPrivacyRows]; the section is always present.
 */
internal class DebuggerActivity : DebuggerListActivity() {

    override fun screenTitle(snapshot: DebuggerSnapshot?): String = "CloudX Mediation Debugger"

    override val showsUpButton: Boolean = false

    // ---- Share ----

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share")
        item.setIcon(android.R.drawable.ic_menu_share)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /**
     * Only the Share item is handled here; every other item, such as system ones, goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when(item.itemId) {
        MENU_SHARE -> { share(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun share() = lifecycleScope.launch {
        // No snapshot means no session yet. Sharing then only logs and opens no chooser.
        val s = MediationDebugger.snapshot(this@DebuggerActivity) ?: run {
            logger.i("Share ignored: no session to report")
            return@launch
        }
        // The report is stamped with the moment Share was tapped, not when the snapshot was taken.
        val report = DebuggerReportFormatter.format(s, System.currentTimeMillis())
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "CloudX Mediation Debugger report")
            .putExtra(Intent.EXTRA_TEXT, report)
        // The chooser lets the user pick any app that accepts text/plain.
        startActivity(Intent.createChooser(send, "Share report"))
    }

    // ---- Rows ----

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        // -- App Info --
        add(section("APP INFO"))
        val info = snapshot.appInfo
        // A blank package name is treated as missing, the same as when app info is absent.
        add(detail("Package Name", info?.packageName?.takeIf { it.isNotBlank() }))
        add(detail("App Version", info?.let { versionLabel(it) }))
        add(detail("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})"))
        add(detail("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}"))
        add(detail("Account", "${snapshot.accountName} (${snapshot.accountId})"))

        // -- CloudX --
        add(section("CLOUDX"))
        add(detail("SDK Version", snapshot.sdkVersion))
        // Null means no plugin is in use.
        add(detail("Plugin Version", snapshot.pluginVersion ?: "None"))
        // This is always "Initialized", since the screen only builds rows from a snapshot.
        add(detail("Initialization Status", "Initialized", DebuggerRow.Status.Ok))
        add(detail("Verbose Logging On", yesNo(snapshot.verboseLogging)))

        // -- Privacy --
        add(section("PRIVACY"))
        // The dialog callback is passed in so that the privacy rows can offer it without building
        // UI themselves.
        addAll(buildPrivacyRows(snapshot, ::showMissingConsentDataAlert))

        // -- Ads --
        add(section("ADS"))
        add(detail("View Ad Units (${snapshot.adUnits.size})", onTap = { open(DebuggerAdUnitsActivity::class.java) }))
        // The test-mode request runs on the activity's lifecycle scope, so it is cancelled if the
        // screen is destroyed first.
        add(buildTestModeRow(snapshot) { lifecycleScope.launch { MediationDebugger.requestTestMode(this@DebuggerActivity) } })

        // -- Network buckets --
        addBucket("INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(Bucket.Incomplete))
        addBucket("COMPLETED SDK INTEGRATIONS", snapshot.networksIn(Bucket.Complete))
        addBucket("MISSING SDK INTEGRATIONS", snapshot.networksIn(Bucket.Missing))
        addBucket("NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(Bucket.NotConfigured))
    }

    /**
     * Explains that neither the TCF (TCString) nor GPP (GppString) consent strings were present, and where to set up a CMP.
     * Informational only: one button, nothing to act on.
     */
    private fun showMissingConsentDataAlert() {
        AlertDialog.Builder(this)
            .setTitle("Consent Data Not Found")
            .setMessage(MISSING_CONSENT_DATA_MESSAGE)
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }


    /**
     * Sections are only added when they have rows, so an empty bucket leaves no header. The four
     * bucket calls above therefore show between zero and four network sections.
     */
    private fun MutableList<DebuggerRow>.addBucket(title: String, networks: List<DebuggerSnapshot.NetworkRow>) {
        if (networks.isEmpty()) return  // empty buckets omitted
        add(section(title))
        networks.forEach { add(networkRow(it)) }
    }

    private fun networkRow(row: DebuggerSnapshot.NetworkRow): DebuggerRow.Detail {
        val (summary, tone) = summary(row)
        return DebuggerRow.Detail(
            title = row.network.networkName,
            subtitle = summary, subtitleTone = tone,
            status = when (row.bucket) {
                Bucket.Complete -> DebuggerRow.Status.Ok
                Bucket.Incomplete -> DebuggerRow.Status.Error
                Bucket.Missing -> DebuggerRow.Status.Error
                Bucket.NotConfigured -> DebuggerRow.Status.Warning
            },
            onClick = { open(DebuggerNetworkDetailActivity::class.java, row.network.debuggerKey()) }
        )
    }

    /** The row summary: SDK/adapter versions plus a bucket-specific note, with the tone to show it in. */
    private fun summary(row: DebuggerSnapshot.NetworkRow): Pair<String, DebuggerRow.Tone> {
        // Built-in renderers skip the adapter checks below, because their rows are not judged on
        // adapter metadata. Only an InitFailed reason turns the row to Error; every other reason
        // shows a neutral "Built-in renderer".
        if (row.isBuiltInRenderer) {
            val initFailed = row.incompleteReason == DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            return if (initFailed) "Built-in renderer\nInitialization failed" to DebuggerRow.Tone.Error
            else "Built-in renderer" to DebuggerRow.Tone.Neutral
        }
        // With no adapter metadata there are no versions to print. The row reads "Adapter Missing"
        // whatever its bucket or compatibility.
        val meta = row.metadata ?: return "Adapter Missing" to DebuggerRow.Tone.Error
        val versions = "SDK ${meta.networkSdkVersion}\nAdapter ${meta.adapterVersion}"
        return when (val compat = row.compatibility) {
            // The bucket note shows only when compatibility is null or Compatible. Any
            // incompatibility below takes the place of the bucket note, so a row carries at most
            // one extra line.
            null, AdapterCompatibility.Compatible -> when (row.bucket) {
                Bucket.Incomplete -> {
                    val why = when (row.incompleteReason) {
                        DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                        DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats -> "No ad formats available"
                        // A missing reason on an Incomplete row is reported the same as
                        // InitializerMissing.
                        null, DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing -> "Initializer not found"
                    }
                    "$versions\n$why" to DebuggerRow.Tone.Error
                }
                Bucket.NotConfigured -> {
                    // A network that shares an adapter with another is named after that network
                    // instead of being called absent from the server config.
                    val why = row.sharedAdapterWith?.let { "Same adapter as ${it.networkName}" } ?: "Not in server config"
                    "$versions\n$why" to DebuggerRow.Tone.Neutral
                }
                else -> versions to DebuggerRow.Tone.Neutral
            }
            AdapterCompatibility.NoMetadataProvider ->
                "$versions\nIncompatible adapter (no metadata)" to DebuggerRow.Tone.Error
            is AdapterCompatibility.AdapterApiVersionMismatch ->
                "$versions\nAdapter API ${compat.adapterApiVersion} != SDK ${compat.sdkAdapterApiVersion}" to DebuggerRow.Tone.Error
            is AdapterCompatibility.MinimumSdkNotMet ->
                "$versions\nRequires CloudX SDK >= ${compat.requiredSdkVersion}" to DebuggerRow.Tone.Error
        }
    }

    /** Opens another [DebuggerListActivity] in-process, carrying the optional network key. */
    private fun open(activity: Class<out DebuggerListActivity>, networkKey: String? = null) {
        val intent = Intent(this, activity)
        // Detail screens read this key to find their network; it must match the key the receiving
        // activity looks up.
        if (networkKey != null) intent.putExtra("io.cloudx.sdk.debugger.NETWORK_KEY", networkKey)
        startActivity(intent)
    }

    private companion object {
        /**
         * This is the item id for Share; it only has to be unique within this menu.
         */
        const val MENU_SHARE = 1

        /** Shown by the "consent data not found" dialog: where the IAB strings live and how to get them set. */
        const val MISSING_CONSENT_DATA_MESSAGE =
            "No IAB consent data was found on this device: neither the IABTCF_TCString (TCF) nor " +
                "the IABGPP_HDR_GppString (GPP) preference is set. If a consent management platform is " +
                "integrated, run the app in a region it covers and complete its consent flow, then " +
                "reopen this screen.\n\n" +
                "Apps that use Google AdMob or Google Ad Manager must use a Google-certified CMP:\n" +
                "https://support.google.com/admob/answer/13554116"
    }
}

/**
 * Builds the privacy rows shown in the debugger.
 *
 * The CMP row is always first. The manual user-consent flag is shown only when
 * no TCF consent exists. The "Do Not Sell" flag is always last.
 */
internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit
): List<DebuggerRow.Detail> = buildList {
    add(buildCmpRow(snapshot, onMissingConsentData))
    // With TCF consent the manual flag is left out, so the list has two rows instead of three.
    if (!snapshot.hasTcfConsent) {
        add(
            complianceRow(
                title = "Has User Consent",
                value = snapshot.manualHasUserConsent,
                emphasisWhen = false,
            )
        )
    }
    add(
        complianceRow(
            title = "\"Do Not Sell\"",
            value = snapshot.manualDoNotSell,
            emphasisWhen = true,
        )
    )
}

/**
 * A tri-state compliance flag: the value when it is set, "No value set" when it
 * isn't. A flag set to the [emphasisWhen] value is emphasized.
 */
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean) =
    DebuggerRow.Detail(
        title = title,
        value = value?.toString() ?: "No value set",
        valueEmphasis = value == emphasisWhen,
    )

/**
 * The CMP row. When consent data exists the row names the CMP ("Unknown" if it
 * has no name) and lists the consent signals beneath it; otherwise its value is
 * "None", a warning is shown and tapping it calls [onMissingConsentData].
 */
internal fun buildCmpRow(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit
): DebuggerRow.Detail {
    val hasConsentData = snapshot.hasConsentData
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = if (hasConsentData) snapshot.cmpName ?: "Unknown" else "None",
        subtitle = consentSignals(snapshot),
        status = if (hasConsentData) null else DebuggerRow.Status.Warning,
        onClick = if (hasConsentData) null else onMissingConsentData,
    )
}

/**
 * The test mode row. A requested value applies only after an app restart. The
 * row is actionable only while nothing has been requested and test mode is not
 * already enabled; tapping it then calls [onRequest].
 */
internal fun buildTestModeRow(
    snapshot: DebuggerSnapshot,
    onRequest: () -> Unit
): DebuggerRow.Detail {
    val effective = snapshot.testModeEnabled
    val requested = snapshot.forceTestMode
    // Enabled test mode can't be switched off from here: the row is actionable only with no
    // request and test mode off.
    val actionable = requested == null && !effective
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = if (requested != null && requested != effective) "$requested (requested)" else effective.toString(),
        subtitle = when {
            // Any pending request wins over the tap hint, so once set the row stays non-actionable
            // until restart clears it.
            requested != null -> "Restart the app to apply"
            actionable -> "Tap to enable, then restart the app"
            else -> null
        },
        onClick = if (actionable) onRequest else null,
    )
}
